package dalveza.esp.db.engine;

/**
 * Engine for MySQL; the DBEngine defaults serve it as they are.
 */
public class DBEngineMySQL extends DBEngine {
}
