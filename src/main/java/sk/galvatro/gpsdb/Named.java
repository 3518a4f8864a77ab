package sk.galvatro.gpsdb;

/**
 * Supplies the name that Exporter.getName returns for its source.
 */
public interface Named {
	// these methods have to be concretely defined
	abstract String getName();

}
