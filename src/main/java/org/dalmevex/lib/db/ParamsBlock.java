/*
 * Block that puts the same fixed separator, given at construction, between every pair of
 * fragments; copy keeps that separator.
 */
package org.dalmevex.lib.db;

class ParamsBlock extends AbstractParamsBlock {

	protected final String separator;

	protected ParamsBlock(String separator) {
		this.separator = separator;
	}

	@Override
	protected String getSeparator(Object item) {
		return separator;
	}

	@Override
	protected AbstractParamsBlock copy() {
		AbstractParamsBlock pb = new ParamsBlock(separator);
		copyTo(pb);
		return pb;
	}
	
}
