/*
 * Parses a text condition such as "age>=18" or "getName()^Jo" into a member name, an Operator and
 * a literal, then tests objects against it through reflection. The constructor only parses. The
 * first call to condition looks up a public field or a no-argument public method on the argument's
 * class, parses the literal into that member's type and caches both. Later calls just read the
 * member and pass it, with the cached literal, to the Operator. Each Operator constant carries its
 * own symbols and its own test.
 */
package org.dalmevex.lib.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple Condition
 */
public class SCondition<T> implements Condition<T> {
	
	/**
	 * Each constant overrides execute with its own test; the numeric ones cast condVal to the
	 * runtime type of val, which lines up because condition parses the literal into the member's
	 * declared type.
	 */
	public static enum Operator {
		
		/**
		 * A null member value matches only a null literal (the text "null" in any case); otherwise
		 * equals is used, so an int field read back as Integer 5 equals the parsed Integer 5.
		 */
		EQUALS(new String[] {"=", "=="}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				return val == null ? condVal == null : val.equals(condVal);
			}
		},
		NOT_EQUALS(new String[] {"!=", "<>"}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				return !EQUALS.execute(val, condVal);
			}
		},
		LESS(new String[] {"<"}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				// Only Integer, Long, Float and Double are compared; primitive members arrive
				// boxed from Field.get or Method.invoke. A null literal fails on unboxing and any
				// other type reaches the throw, and condition rewraps both as
				// IllegalArgumentException.
				if (val instanceof Integer) {
					return (Integer) val < (Integer) condVal;
				} else if (val instanceof Long) {
					return (Long) val < (Long) condVal;
				} else if (val instanceof Float) {
					return (Float) val < (Float) condVal;
				} else if (val instanceof Double) {
					return (Double) val < (Double) condVal;
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		},
		GREATER(new String[] {">"}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				if (val instanceof Integer) {
					return (Integer) val > (Integer) condVal;
				} else if (val instanceof Long) {
					return (Long) val > (Long) condVal;
				} else if (val instanceof Float) {
					return (Float) val > (Float) condVal;
				} else if (val instanceof Double) {
					return (Double) val > (Double) condVal;
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		},
		LESS_EQUALS(new String[] {"<="}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				if (val instanceof Integer) {
					return (Integer) val <= (Integer) condVal;
				} else if (val instanceof Long) {
					return (Long) val <= (Long) condVal;
				} else if (val instanceof Float) {
					return (Float) val <= (Float) condVal;
				} else if (val instanceof Double) {
					return (Double) val <= (Double) condVal;
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		},
		GREATER_EQUALS(new String[] {">="}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				if (val instanceof Integer) {
					return (Integer) val >= (Integer) condVal;
				} else if (val instanceof Long) {
					return (Long) val >= (Long) condVal;
				} else if (val instanceof Float) {
					return (Float) val >= (Float) condVal;
				} else if (val instanceof Double) {
					return (Double) val >= (Double) condVal;
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		},
		STARTS_WITH(new String[] {"^"}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				// A non-String member reaches the throw; a null literal makes startsWith throw
				// NullPointerException.
				if (val instanceof String) {
					return ((String) val).startsWith((String) condVal);
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		},
		ENDS_WITH(new String[] {"$"}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				if (val instanceof String) {
					return ((String) val).endsWith((String) condVal);
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		},
		CONTAINS(new String[] {"%", "~"}) {
			@Override
			protected boolean execute(Object val, Object condVal) {
				if (val instanceof String) {
					return ((String) val).contains((String) condVal);
				}
				throw new RuntimeException("Operator " + getClass().getSimpleName() + " failed");
			}
		};

		private final String[] symbols;
		
		private Operator(String[] symbols) {
			this.symbols = symbols;
		}

		protected abstract boolean execute(Object val, Object condVal);
		
		/**
		 * Searches every constant's symbols in declaration order and returns the first exact
		 * match; a run such as "=<" fits the pattern's character class but matches no symbol, so
		 * it throws here.
		 */
		public static Operator get(String symb) {
			for (Operator op : values()) {
				for (String opSymb : op.symbols) {
					if (opSymb.equals(symb))
						return op;
				}
			}
			throw new IllegalArgumentException("Unknown operator " + symb);
		}
	}

	/**
	 * Group 1 is the member name, group 2 the optional "()", group 3 one or two operator
	 * characters and group 4 the rest as the literal; group 3 is greedy, so "x>=5" yields ">=" and
	 * "5", while "x=-1" yields "=" and "-1" because '-' is outside the class.
	 */
	private static final Pattern pat = Pattern.compile("^([A-Z_][A-Z0-9_]*)(\\(\\))?([!=><\\^\\$~%]{1,2})(.+)$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * cls, clsField or clsMethod, and value are filled by the first call to condition and reused
	 * afterwards.
	 */
	private Class<T> cls = null;
	private Field clsField;
	private Method clsMethod;
	private Object value;
	private final boolean method;
	private final String strValue;
	private final String name;
	private final Operator operator;
	
	/**
	 * Throws IllegalArgumentException for text that does not match pat or names an unknown
	 * operator; whether the member exists and whether the literal fits its type are not checked
	 * until condition runs.
	 */
	public SCondition(String cond) {
		Matcher m = pat.matcher(cond);
		if (!m.matches())
			throw new IllegalArgumentException(cond + " is not a valid condition");
		String mflag = m.group(2);
		if (mflag != null && !mflag.equals("()"))
			throw new IllegalArgumentException(cond + " is not a valid condition");
		method = mflag != null;
		strValue = m.group(4);
		name = m.group(1);
		operator = Operator.get(m.group(3));
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean condition(T obj) {
		// If a lookup throws, cls is already set but both members stay null, so the next call
		// retries; once a lookup succeeds, the class of that object fixes the member for every
		// later call.
		if (cls == null || (clsMethod == null && clsField == null)) {
			cls = (Class<T>) obj.getClass();
			Class<?> type;
			try {
				if (method) {
					clsMethod = cls.getMethod(name);
					type = clsMethod.getReturnType();
				} else {
					clsField = cls.getField(name);
					type = clsField.getType();
				}
			} catch (NoSuchFieldException e) {
				throw new IllegalArgumentException("Field " + name + " does not exists in " + cls);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("Method " + name + "() does not exists in " + cls);
			}
			// "null" is tested before the type, so it works for every member type; a malformed
			// number throws NumberFormatException from here, outside the try below.
			if (strValue.toLowerCase().equals("null")) {
				value = null;
			} else if (String.class.equals(type)) {
				value = strValue;
			} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
				value = Boolean.parseBoolean(strValue);
			} else if (Integer.class.equals(type) || int.class.equals(type)) {
				value = Integer.parseInt(strValue);
			} else if (Long.class.equals(type) || long.class.equals(type)) {
				value = Long.parseLong(strValue);
			} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
				value = Boolean.parseBoolean(strValue);
			} else if (Double.class.equals(type) || double.class.equals(type)) {
				value = Double.parseDouble(strValue);
			} else if (Float.class.equals(type) || float.class.equals(type)) {
				value = Float.parseFloat(strValue);
			} else {
				throw new UnsupportedOperationException("Data type " + type + " is not supported");
			}
		}
		try {
			// Exceptions from the operator itself, including its type-mismatch RuntimeException,
			// are caught below and rethrown as IllegalArgumentException; an object of a different
			// class than the first lands there too, because Field.get and Method.invoke reject it.
			return method 
				? operator.execute(clsMethod.invoke(obj), value) 
				: operator.execute(clsField.get(obj), value);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception while getting value " + name, e);
		} catch (Exception e) {
			throw new IllegalArgumentException("Problem with reading " + name, e);
		}
	}

}
