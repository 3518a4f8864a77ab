/*
 * Base for exporters; getName reports the name of the source.
 */
package sk.galvatro.gpsdb;

import java.io.OutputStream;

abstract class Exporter {

	protected Named source;

	public final String getName() {
		return this.source.getName();
	}

	abstract void export(OutputStream out);

}
