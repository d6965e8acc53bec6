package io.tellevan.UltimatePOS;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.util.SerializerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Sets up what the daemon runs on in a test: PostgreSQL schemas of the test's own, made from the
 * shipped schema file, the minimal rows, a FIFO queue on the SQS stand-in, and the application.
 */
final class DaemonTestSupport {

	static final String DATABASE = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String SQS_ENDPOINT = "http://127.0.0.1:9324";

	private DaemonTestSupport() {
	}

	static JdbcTemplate jdbc() {
		return new JdbcTemplate(new DriverManagerDataSource(DATABASE, "postgres", ""));
	}

	/** Drops and makes each schema anew from the shipped schema file. */
	static void createSchemas(String... schemas) throws SQLException {
		JdbcTemplate jdbc = jdbc();
		for (String schema : schemas) {
			jdbc.execute("drop schema if exists " + schema + " cascade");
			jdbc.execute("create schema " + schema);
			try (Connection connection = jdbc.getDataSource().getConnection()) {
				connection.setSchema(schema);
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/ultimatepos-schema.sql"));
			}
		}
	}

	/** The Config row origin and one tenant, with an available connection, in the default schema. */
	static void insertOriginAndTenant(String defaultSchema, String origin, String tenantSchema) {
		jdbc().update("insert into " + defaultSchema + ".pos_config (dtype, uuid, code, value) values ('Config', ?, 'origin', ?)",
				UUID.randomUUID(), origin);
		insertTenant(defaultSchema, tenantSchema);
	}

	static void insertTenant(String defaultSchema, String tenantSchema) {
		JdbcTemplate jdbc = jdbc();
		UUID tenant = UUID.randomUUID();
		jdbc.update("insert into " + defaultSchema + ".mt_tenant (tenant_uuid_id, tenant_str_schema) values (?, ?)", tenant,
				tenantSchema);
		jdbc.update("insert into " + defaultSchema + ".mt_tenant_connection (tenant_connection_uuid_id, "
				+ "tenant_connection_is_available, mt_tenant_uuid_tenant) values (?, true, ?)", UUID.randomUUID(), tenant);
	}

	/** An enterprise and an available channel on the queue, in the tenant's schema. */
	static void insertChannel(String tenantSchema, UUID enterprise, String queueName) {
		JdbcTemplate jdbc = jdbc();
		jdbc.update("insert into " + tenantSchema + ".usr_enterprise (uuid, name, deleted) values (?, 'Enterprise', false) "
				+ "on conflict do nothing", enterprise);
		jdbc.update("insert into " + tenantSchema + ".usr_channel (channel_uuid_id, channel_str_is_available, "
				+ "channel_str_queue_name, enterprise_uuid_id) values (?, true, ?, ?)", UUID.randomUUID(), queueName, enterprise);
	}

	static AmazonSQS sqs() {
		return AmazonSQSClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "x")))
				.withEndpointConfiguration(new EndpointConfiguration(SQS_ENDPOINT, "us-west-2"))
				.build();
	}

	/** Makes the FIFO queue anew (empty) on the stand-in and returns its URL. */
	static String createQueue(String queueName) {
		AmazonSQS sqs = sqs();
		Map<String, String> attributes = new HashMap<>();
		attributes.put("FifoQueue", "true");
		attributes.put("ContentBasedDeduplication", "true");
		String url = sqs.createQueue(new CreateQueueRequest(queueName)
				.withAttributes(attributes)).getQueueUrl();
		sqs.purgeQueue(new PurgeQueueRequest(url));
		return url;
	}

	/** Starts the daemon on the default schema, with the jobs every second, and the given settings. */
	static ConfigurableApplicationContext start(String defaultSchema, String... settings) {
		List<String> args = new ArrayList<>(Arrays.asList("--spring.datasource.url=" + DATABASE + "?currentSchema=" + defaultSchema,
				"--cloud.aws.sqs.endpoint=" + SQS_ENDPOINT,
				"--io.tellevan.ultimatepos.messagerepository=target/messages",
				"--io.tellevan.ultimatepos.retrievetimeout=1",
				"--io.tellevan.ultimatepos.publishtimeout=1"));
		for (String setting : settings) {
			args.add("--" + setting);
		}
		ConfigurableApplicationContext context = new SpringApplicationBuilder(MessageDaemonApplication.class)
				.run(args.toArray(new String[0]));
		// On close, the running job ends before the beans go, so no job outlives its test.
		context.addApplicationListener(event -> {
			if (event instanceof ContextClosedEvent) {
				try {
					context.getBean(Scheduler.class).shutdown(true);
				} catch (SchedulerException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		return context;
	}

	/** A message as the sending side writes it: the object serialized by its serializer. */
	@SuppressWarnings("unchecked")
	static BackendMessage message(ConfigurableApplicationContext context, Object object, MessageAction action) {
		BackendMessage message = new BackendMessage();
		message.setMessage(context.getBean(SerializerFactory.class).getObjectSerializer(object)
				.serializeMessage(object, action, UUID.randomUUID()));
		return message;
	}

	/** Puts the messages on the queue as one bag, as the post job sends it. */
	static String sendBag(String queueUrl, BackendMessage... messages) throws JsonProcessingException {
		MessageBag bag = new MessageBag();
		for (BackendMessage message : messages) {
			bag.add(message);
		}
		return sqs().sendMessage(new SendMessageRequest(queueUrl, bag.getMessagePackage()).withMessageGroupId("messageGroup1"))
				.getMessageId();
	}

	/** Waits up to 30 seconds for the condition. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < until && !condition.getAsBoolean()) {
			Thread.sleep(200);
		}
	}
}
