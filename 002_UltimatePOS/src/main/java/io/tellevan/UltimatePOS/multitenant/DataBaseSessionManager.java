/*
 * Implements schema-per-tenant multitenancy for Hibernate. customize registers this one bean as
 * both the connection provider and the tenant resolver. When a session opens, Hibernate asks
 * resolveCurrentTenantIdentifier for the tenant and then calls getConnection with that tenant,
 * which switches the connection to the tenant's schema. releaseConnection switches it back before
 * closing. The defaultSchema field is shared by all calls: the first connection obtained sets it,
 * and later calls reuse it.
 */
package io.tellevan.UltimatePOS.multitenant;

import io.tellevan.UltimatePOS.multitenant.schema.TenantContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.MultiTenancyStrategy;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.hibernate.engine.jdbc.connections.spi.MultiTenantConnectionProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.stereotype.Component;

/**
 * Binds every Hibernate session (and so every repository and EntityManager) to the schema that
 * {@link TenantContext} names when the session opens, and to the default schema when none is set.
 */
@Component
public class DataBaseSessionManager implements MultiTenantConnectionProvider, CurrentTenantIdentifierResolver,
		HibernatePropertiesCustomizer {

	/**
	 * The tenant of a thread that has none set: its sessions use the schema the data source's
	 * connections open in.
	 */
	public static final String DEFAULT_TENANT = "default";

	/**
	 * Field injection, so dataSource is available only after Spring has built the bean, not inside
	 * the constructor.
	 */
	@Autowired
	private DataSource dataSource;

	/**
	 * Null until the first getConnection reads it from a connection; after that, every connection
	 * is reset to this value.
	 */
	private String defaultSchema;

	@Override
	public void customize(Map<String, Object> hibernateProperties) {
		// SCHEMA strategy: all tenants share the data source and differ only in the schema set on
		// each connection.
		hibernateProperties.put(AvailableSettings.MULTI_TENANT, MultiTenancyStrategy.SCHEMA);
		hibernateProperties.put(AvailableSettings.MULTI_TENANT_CONNECTION_PROVIDER, this);
		hibernateProperties.put(AvailableSettings.MULTI_TENANT_IDENTIFIER_RESOLVER, this);
	}

	@Override
	public String resolveCurrentTenantIdentifier() {
		// A thread with no tenant set maps to DEFAULT_TENANT, which getConnection then turns into
		// the default schema.
		String tenant = TenantContext.getCurrentTenant();
		return tenant != null ? tenant : DEFAULT_TENANT;
	}

	@Override
	public boolean validateExistingCurrentSessions() {
		// true lets Hibernate check that an existing current session's tenant matches the tenant
		// resolved now.
		return true;
	}

	@Override
	public Connection getAnyConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public void releaseAnyConnection(Connection connection) throws SQLException {
		// Closing hands the connection back to the data source rather than dropping it, when the
		// data source is a pool.
		connection.close();
	}

	@Override
	public Connection getConnection(String tenantIdentifier) throws SQLException {
		Connection connection = getAnyConnection();
		try {
			// Captures the schema that a fresh connection opens in, before any setSchema call
			// changes it.
			if (defaultSchema == null) {
				defaultSchema = connection.getSchema();
			}
			// For example, tenant "default" gets the captured defaultSchema, while tenant "shop1"
			// gets setSchema("shop1").
			connection.setSchema(DEFAULT_TENANT.equals(tenantIdentifier) ? defaultSchema : tenantIdentifier);
		} catch (SQLException | RuntimeException e) {
			// Closes the connection before rethrowing, so a failed schema switch does not keep a
			// connection open.
			releaseAnyConnection(connection);
			throw e;
		}
		return connection;
	}

	@Override
	public void releaseConnection(String tenantIdentifier, Connection connection) throws SQLException {
		try {
			// Resetting before close means the next user of the connection starts in the default
			// schema rather than in this tenant's schema; finally closes the connection even if
			// the reset throws.
			connection.setSchema(defaultSchema);
		} finally {
			releaseAnyConnection(connection);
		}
	}

	@Override
	public boolean supportsAggressiveRelease() {
		// false makes Hibernate keep the connection for the session's transaction rather than
		// release it after each statement.
		return false;
	}

	@Override
	public boolean isUnwrappableAs(@SuppressWarnings("rawtypes") Class unwrapType) {
		// Supports no unwrapping: isUnwrappableAs always answers false, and unwrap always returns
		// null.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		return null;
	}
}
