/*
 * Creates one process-wide HikariCP pool for a MySQL database from environment variables when the
 * class is loaded, and hands out pooled connections through getConnection. The static block runs
 * after the fields are read and calls initDataSource. That method builds the JDBC URL through
 * getConnectionURL, sets the driver and statement-cache options, and creates the pool.
 */
package com.dalrodor.wyvern;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class DataSource {
	private static final HikariConfig config = new HikariConfig();
	private static HikariDataSource ds;
	private static String connectURL;

	public static final String dbHost = System.getenv("MYSQL_HOST");
	/**
	 * Defaults to the standard MySQL port 3306 when MYSQL_PORT is unset.
	 */
	public static final String dbPort = (System.getenv("MYSQL_PORT") != null) ? System.getenv("MYSQL_PORT") : "3306";
	public static final String dbDatabase = System.getenv("MYSQL_DATABASE");
	public static final String dbUser = System.getenv("MYSQL_USER");
	private static final String dbPassword = System.getenv("MYSQL_PASSWORD");

    /**
     * True only when MYSQL_USE_SSL is exactly the lowercase string true.
     */
    public static final Boolean useSSL = "true".equals(System.getenv("MYSQL_USE_SSL"));
	public static final String keystoreUrl = System.getenv("SQL_KEYSTORE_URL");
	private static final String keystorePassword = System.getenv("SQL_KEYSTORE_PASSWORD");
	public static final String truststoreUrl = System.getenv("SQL_TRUSTSTORE_URL");
	private static final String truststorePassword = System.getenv("SQL_TRUSTSTORE_PASSWORD");

	static {
	    // Static initializers run in textual order, so this block must stay below the fields it
	    // reads, or the URL would be built from nulls.
	    initDataSource();
	}

	/** Private constructor since this class should not be instantiated. */
	private DataSource() {}

	public static Connection getConnection() throws SQLException {
	    return ds.getConnection();
	}

	private static void initDataSource() {
	    try {
	        System.out.println("Initializing database connection pool for " + dbHost + ":" + dbPort);
		    config.setDriverClassName("com.mysql.cj.jdbc.Driver");
		    config.setJdbcUrl(getConnectionURL());
		    // Connector/J options: cache up to 250 prepared statements per connection, each with
		    // up to 2048 characters of SQL.
		    config.addDataSourceProperty("cachePrepStmts", "true");
		    config.addDataSourceProperty("prepStmtCacheSize", "250");
		    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
		    ds = new HikariDataSource(config);
	        System.out.println("Done initializing DB connection pool");
	    } catch (Throwable t) {
	        // Errors are printed, not rethrown, so class loading completes even if the pool was
	        // not created and ds stays unset.
	        t.printStackTrace();
	    }
	}

    private static String getConnectionURL() {
        if (connectURL == null) {
            StringBuilder sb = new StringBuilder();

            // MySQL JDBC Driver
            sb.append("jdbc:mysql://");

            // Database Server and Port
            sb.append(dbHost);
            sb.append(":");
            sb.append(dbPort);
            sb.append("/");
            sb.append(dbDatabase);

            // Database User and Password
            sb.append("?user=");
            sb.append(dbUser);
            sb.append("&password=");
            sb.append(dbPassword);

            if (useSSL) {
                sb.append("&useSSL=true");
                sb.append("&requireSSL=true");
                // Client certificate options are added only for a non-empty keystore URL, and
                // always with store type JKS.
                if (keystoreUrl != null && !keystoreUrl.isEmpty()) {
                    sb.append("&clientCertificateKeyStoreUrl=");
                    sb.append(keystoreUrl);
                    sb.append("&clientCertificateKeyStoreType=");
                    sb.append("JKS");
                    sb.append("&clientCertificateKeyStorePassword=");
                    sb.append(keystorePassword);
                }
                if (truststoreUrl != null && !truststoreUrl.isEmpty()) {
                    sb.append("&trustCertificateKeyStoreUrl=");
                    sb.append(truststoreUrl);
                    sb.append("&trustCertificateKeyStorePassword=");
                    sb.append(truststorePassword);
                }
            }

            connectURL = sb.toString();
        }
        return connectURL;
    }

}
