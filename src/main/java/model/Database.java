package model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.ejb.EJBException;

import modules.identitymanager.implementation.util.LDAPConfigurations;

/**
 * The JDBC connection of the model layer: one connection for the JVM, opened on first use with
 * the URL of the settings file, which applies the schema shipped in the resources. Every value
 * goes in as a parameter; a database failure is an EJBException, as in a container.
 */
public final class Database {

	/** Reads one row of a result set. */
	public interface Row<T> {
		T read(ResultSet rs) throws SQLException;
	}

	private static Connection connection = null;

	private Database() {
	}

	private static synchronized Connection connection() throws SQLException, IOException {
		if (connection == null) {
			Connection opened = DriverManager.getConnection(LDAPConfigurations.getJdbcUrl());
			try (InputStream in = Database.class.getResourceAsStream("/schema.sql"); Statement st = opened.createStatement()) {
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			}
			connection = opened;
		}
		return connection;
	}

	private static PreparedStatement prepare(String sql, int keys, Object... params) throws SQLException, IOException {
		PreparedStatement ps = connection().prepareStatement(sql, keys);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** Runs an insert and returns the key that the database generated. */
	public static long insert(String sql, Object... params) {
		try (PreparedStatement ps = prepare(sql, Statement.RETURN_GENERATED_KEYS, params)) {
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		} catch (SQLException | IOException e) {
			throw new EJBException(e);
		}
	}

	/** Runs an update or a delete and returns the number of rows it changed. */
	public static int update(String sql, Object... params) {
		try (PreparedStatement ps = prepare(sql, Statement.NO_GENERATED_KEYS, params)) {
			return ps.executeUpdate();
		} catch (SQLException | IOException e) {
			throw new EJBException(e);
		}
	}

	/** Runs a query and reads each row. */
	public static <T> ArrayList<T> query(String sql, Row<T> row, Object... params) {
		try (PreparedStatement ps = prepare(sql, Statement.NO_GENERATED_KEYS, params); ResultSet rs = ps.executeQuery()) {
			ArrayList<T> rows = new ArrayList<T>();
			while (rs.next()) {
				rows.add(row.read(rs));
			}
			return rows;
		} catch (SQLException | IOException e) {
			throw new EJBException(e);
		}
	}
}
