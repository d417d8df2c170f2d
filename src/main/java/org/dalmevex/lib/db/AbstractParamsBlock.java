/*
 * Accumulates SQL fragments with named placeholders for one clause, then writes them into a shared
 * buffer and a CompiledSQL. add turns each {name} into ?, records the names in order in paramList
 * and their values in params, and counts how many names each fragment added. compile uses those
 * counts to walk fragments and parameters in step. Subclasses choose the separator placed between
 * fragments and how to copy.
 */
package org.dalmevex.lib.db;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractParamsBlock {

	protected final Pattern paramPattern = Pattern.compile("\\{([a-z0-9_]*)\\}", Pattern.CASE_INSENSITIVE);

	protected final List<Object> query = Collections.synchronizedList(new LinkedList<Object>());

	protected final Map<String, Object> params = Collections.synchronizedMap(new HashMap<String, Object>());

	protected final List<String> paramList = Collections.synchronizedList(new LinkedList<String>());

	/**
	 * Number of paramList entries each query item added, in the same order as query.
	 */
	protected final List<Integer> paramCounts = Collections.synchronizedList(new LinkedList<Integer>());

	protected int paramAutoIdx = 0;

	/**
	 * Placeholders match the varargs by position, so a third {x} takes params[2], and a missing
	 * value becomes null. An empty name gets a generated one from the hash code and a counter, so
	 * repeated {} stay distinct. A repeated non-empty name is listed twice but keeps only the last
	 * value.
	 */
	private String addParams(String query, Object... params) {
		Matcher m = paramPattern.matcher(query);
		int idx = 0;
		boolean lParamPresent = false;
		while (m.find()) {
			String name = m.group(1);
			if (name.length() == 0) {
				name = String.format("%x", hashCode()) + "_" + paramAutoIdx;
				paramAutoIdx++;
			}
			Object paramValue = params.length > idx ? params[idx] : null;
			// An L value is not bound: its ? is later replaced by the literal text, and it adds
			// nothing to paramList.
			if (!(paramValue instanceof L)) {
				paramList.add(name);
				this.params.put(name, paramValue);
			} else {
				lParamPresent = true;
			}
			idx++;
		}
		String res = m.replaceAll("?");
		if (lParamPresent) {
			StringBuilder str = new StringBuilder();
			idx = 0;
			// Counts every ? in the replaced text by position to find the matching argument again.
			// For example, "a={} AND b={}" with (1, new L("NOW()")) gives "a=? AND b=NOW()".
			for (int i = 0; i < res.length(); i++) {
				char ch = res.charAt(i);
				if (ch == '?') {
					if (idx < params.length && params[idx] instanceof L) {
						str.append(params[idx].toString());
					} else {
						str.append(ch);
					}
					idx++;
				} else {
					str.append(ch);
				}
			}
			res = str.toString();
		}
		return res;
	}

	/**
	 * Writes fragments in order, with getSeparator before all but the first. After each fragment
	 * it pushes the names that fragment added, in order, into compiled, so parameter positions
	 * follow text order. p is the running index into paramList.
	 */
	protected void compile(StringBuilder sql, CompiledSQL compiled) {
		int i = 0;
		int p = 0;
		synchronized (query) {
			for (Object item : query) {
				if (i > 0) {
					sql.append(getSeparator(item));
				}
				if (item instanceof String) {
					sql.append((String) item);
				} else if (item instanceof ParamChain) {
					ParamChain chain = (ParamChain) item;
					chain.compile(sql, compiled);
				} else {
					throw new IllegalArgumentException(item + " is neither String nor SQLSelect");
				}
				for (int n = paramCounts.get(i); n > 0; n--, p++) {
					String param = paramList.get(p);
					compiled.addParam(param);
					compiled.setParam(param, params.get(param));
				}
				i++;
			}
		}
	}

	protected abstract String getSeparator(Object item);

	protected abstract AbstractParamsBlock copy();

	protected void add(String query, Object... params) {
		int count = paramList.size();
		this.query.add(addParams(query, params));
		paramCounts.add(paramList.size() - count);
	}

	/**
	 * A chain contributes no names here; any nested select registers its own while the chain
	 * compiles.
	 */
	protected void add(ParamChain paramChain) {
		this.query.add(paramChain);
		paramCounts.add(0);
	}

	protected void clear() {
		this.query.clear();
		this.params.clear();
		this.paramList.clear();
		this.paramCounts.clear();
	}

	/**
	 * Copies the four collections by reference, so fragments and values are shared with the copy;
	 * paramAutoIdx is not copied.
	 */
	protected void copyTo(AbstractParamsBlock pb) {
		pb.query.addAll(query);
		pb.params.putAll(params);
		pb.paramList.addAll(paramList);
		pb.paramCounts.addAll(paramCounts);
	}

	public boolean isEmpty() {
		return query.isEmpty();
	}
}
