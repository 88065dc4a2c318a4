package dalveza.esp.db.engine;

/**
 * Engine for SQL Server (jTDS driver); the DBEngine defaults serve it as they are.
 */
public class DBEngineSqlServer extends DBEngine {
}
