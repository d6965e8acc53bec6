package io.tellevan.UltimatePOS.config;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The asynchronous SQS client of the queue services: the credentials of the properties, and
 * US_WEST_2 or the endpoint that cloud.aws.sqs.endpoint names when it is set.
 */
@Configuration
public class FifoSqsConfiguration {

	@Bean
	public AmazonSQSAsync amazonSQSAsync(@Value("${cloud.aws.credentials.accessKey}") String accessKey,
			@Value("${cloud.aws.credentials.secretKey}") String secretKey,
			@Value("${cloud.aws.sqs.endpoint:}") String endpoint) {
		return withRegionOrEndpoint(AmazonSQSAsyncClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey))), endpoint)
				.build();
	}

	/**
	 * Points an SQS client at US_WEST_2, or at the endpoint when one is set.
	 */
	public static <B extends AwsClientBuilder<B, ?>> B withRegionOrEndpoint(B builder, String endpoint) {
		if (endpoint.isEmpty()) {
			return builder.withRegion(Regions.US_WEST_2);
		}
		return builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, Regions.US_WEST_2.getName()));
	}
}
