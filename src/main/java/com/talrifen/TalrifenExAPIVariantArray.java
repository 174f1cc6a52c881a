package com.talrifen;

import java.util.ArrayList;
import java.util.List;

/**
 * Variant list exchanged with the engine by extended APIs: the engine fills it and reads it back.
 */
public class TalrifenExAPIVariantArray {
	private List<Object> values = new ArrayList<Object>();

	public TalrifenExAPIVariantArray() {
	}

	public void add(Object value) {
		values.add(value);
	}

	public Object get(int index) {
		return values.get(index);
	}

	public int size() {
		return values.size();
	}
}
