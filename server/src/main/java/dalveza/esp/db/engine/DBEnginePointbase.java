package dalveza.esp.db.engine;

/**
 * Engine for PointBase; the DBEngine defaults serve it as they are.
 */
public class DBEnginePointbase extends DBEngine {
}
