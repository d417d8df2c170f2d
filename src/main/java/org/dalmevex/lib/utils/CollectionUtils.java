package org.dalmevex.lib.utils;

import java.lang.reflect.Array;
import java.text.Collator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utilities for working with collections.
 */
public class CollectionUtils {
    static private Collator collator = Collator.getInstance();

    /**
     * Adds object elem to array
     * @param arr - original array
     * @param item - added object
     * @return new array copies arr content if arr.length > 0 and add item to last position
     */
    public static<T> T[] addToArray(T[] arr, T item) {
        final int length = (arr != null ? arr.length : 0);
        // The result array's component type comes from arr's, or from item's runtime class when arr
        // is null, so item must not be null then.
        T[] res = (T[]) Array.newInstance(arr != null ? arr.getClass().getComponentType() : item.getClass(), length + 1);
        if(length > 0 && arr != null) {
            System.arraycopy(arr, 0, res, 0, length);
        }
        // With a null or empty arr the result holds just item at index 0.
        res[length] = item;
        return res;
    }

    /**
     * Concatenate string representation of collection elements separated by glue.
     * For each null element is not appended.
     * @param collection Supported collections Iterable and arrays
     * @param glue - separator
     * @return equivalent of php function implode
     */
    public static String concat(Object collection, String glue) {
        StringBuilder res = new StringBuilder();

        // The counter only advances on printed elements, e.g. [null,"a","b"] with "," gives "a,b".
        int i = 0;
        Iterator<?> iter = getIterator(collection, Object.class);
        while(iter.hasNext()) {
            Object o = iter.next();
            if(o != null) {
                if(i > 0) res.append(glue);
                res.append(o.toString());
                i++;
            }
        }
        return res.toString();
    }

    /**
     * Returns iterator for collection param.
     * @param collection can be Iterable subclass or array
     * @return Iterator object
     */
    public static<T> Iterator<T> getIterator(final Object collection, Class<T> cls) {
        // A null collection fails the instanceof test and then throws NullPointerException on
        // getClass().
        if(collection instanceof Iterable) {
            return ((Iterable<T>)collection).iterator();
        }
        else if(collection.getClass().isArray()) {
            return (Iterator<T>)arrayIterator(collection);
        }
        else {
            throw new IllegalArgumentException("collection param is not Iterable nor Array");
        }
    }

    public static boolean isCollection(Object o) {
        return (o instanceof Iterable) || (o.getClass().isArray()); 
    }
    
    public static int getSize(Object collection) {
        // List is checked before Iterable so lists answer with size() in constant time.
        if(collection instanceof List) {
            return ((List<?>)collection).size();
        }
        else if(collection instanceof Iterable) {
            int i = 0;
            // Walks the whole Iterable to count it, so the cost is linear and one-shot iterables
            // are consumed.
            for(Object o : ((Iterable<?>)collection)) { i++; }
            return i;
        }
        else if(collection.getClass().isArray()) {
            return Array.getLength(collection);
        }
        else {
            throw new IllegalArgumentException("collection param is not Iterable nor Array");
        }
    }
    
    public static<T> Iterable<T> iterate(final Object obj, Class<T> cls) {
        if(obj instanceof Iterable) {
            return (Iterable<T>)obj;
        }
        else if(obj.getClass().isArray()) {
            return (new Iterable<T>() {
                public Iterator<T> iterator() {
                    return (Iterator<T>)arrayIterator(obj);
                }
            });
        }
        else {
            throw new IllegalArgumentException("collection param is not Iterable nor Array");
        }
    }

    /**
     * Creates iterator for array
     */
    public static Iterator<?> arrayIterator(final Object array) {
        return (new Iterator<Object>() {
            private int idx = 0;

            public boolean hasNext() {
                // The length is read on every call; arrays cannot resize, so this only costs time.
                return idx < Array.getLength(array);
            }

            public Object next() {
                if(idx >= Array.getLength(array)) throw new NoSuchElementException();
                // Array.get boxes primitive elements, so int[] yields Integer values.
                return Array.get(array, idx++);
            }

            /**
             * Not supported
             */
            public void remove() {
                throw new UnsupportedOperationException("Remove not supported");
            }
        });
    }

    /**
     * Returns first element in the collection satisfying query condition
     */
    public static<T> T firstWhere(List<T>collection, String query) {
        // The query string is passed to SCondition as it stands.
        return firstWhere(collection, new SCondition<>(query));
    }

    public static<T> T firstWhere(T[]collection, String query){
        return firstWhere(collection, new SCondition<>(query));
    }

    /**
     * Returns first element in the collection satisfying query condition
     */
    public static<T> T firstWhere(Object collection, Condition<T> cond) {
        // Returns null both when nothing matches and when the matching element itself is null.
        Iterator<T> iter = where(collection, cond).iterator();
        return (iter.hasNext() ? iter.next() : null);
    }

    /**
     * Returns elements in the collection satisfying query condition
     */
     public static<T> Iterable<T> where(List<T>collection, String query){
        return where(collection, new SCondition(query));
    }

    /**
     * Returns elements in the collection satisfying query condition
     */
     public static<T> Iterable<T> where(T[]collection, String query){
        return where(collection, new SCondition(query));
    }
    
    /**
     * Returns elements in the collection satisfying condition
     */
     public static<T> Iterable<T> where(final Object collection, final Condition<T> cond){

        // Each iterator() call makes a new scan over the source, so the result can be iterated
        // more than once.
        return new Iterable<T>() {

            public Iterator<T> iterator() {

                return (new Iterator<T>() {
                    private final Iterator<?> iter = getIterator(collection, Object.class);
                    private boolean found;
                    // The first match is looked up eagerly when the iterator is created.
                    private T nextItem = findNext();
                    public boolean hasNext() {
                        return found;
                    }

                    public T next() {
                        T obj = nextItem;
                        // The next match is fetched before returning, so the source runs one
                        // element ahead of the caller.
                        nextItem = findNext();
                        return obj;
                    }

                    public void remove() {
                        throw new IllegalArgumentException("Remote is not supported");
                    }

                    private T findNext() {
                        while(iter.hasNext()) {
                            Object o = iter.next();
                            if(found = cond.condition((T)o)) return (T)o;
                        }
                        found = false;
                        return null;
                    }
                });
            }
       };
    }
    
    /**
     * No length check: offset+count must be within both arrays or ArrayIndexOutOfBoundsException
     * is thrown; count 0 gives true.
     */
    public static boolean equals(double[] a, double[] b, double tolerance, int offset, int count) {
        for(int i=0;i<count;i++) {
            if(Math.abs(a[i+offset] - b[i+offset]) > tolerance) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean equals(double[] a, double[] b, double tolerance) {
        boolean result = false;
        if(a.length == b.length) {
            for(int i=0;i<a.length;i++) {
                // A NaN on either side makes the difference NaN, which is never greater than
                // tolerance, so it counts as equal.
                if(Math.abs(a[i] - b[i]) > tolerance) return false;
            }
            result = true;
        }
        return result;
    }
    
    /**
     * Converts iterable to List collection
     */
    public static<T> List<T> toList(Iterable<T> iterable) {
        // Iterates the whole source, so an endless Iterable never returns.
        List<T> res = new LinkedList<T>();
        for(T item : iterable) {
            res.add(item);
        }
        return res;
    }

    /**
	 * Compare objects that can be null and supports String, Number, Date and
	 * other objects
	 * 
	 * @return -1 - a<b, 0 a==b, 1 a>b
	 */
	public static int compare(Object a, Object b) {
		int result = -1;

		if (a != null && b != null) {
			if (a instanceof String && b instanceof String) {
				// Collator ordering follows the default locale, so results can differ between
				// machines.
				result = collator.compare((String) a, (String) b);
			} else if (a instanceof Number && b instanceof Number) {
				// Both sides go through double, so long values above 2^53 can compare as equal.
				double na = ((Number) a).doubleValue(), nb = ((Number) b)
						.doubleValue();
				if (na < nb)
					result = -1;
				else if (na > nb)
					result = 1;
				else
					result = 0;
			} else if (a instanceof Date && b instanceof Date) {
				result = ((Date) a).compareTo((Date) b);
			} else {
				// Mixed types, e.g. a String and a Number, fall back to comparing their toString
				// text.
				result = collator.compare(a.toString(), b.toString());
			}
		} else if (a == null && b != null)
			result = -1;
		else if (a != null && b == null)
			result = 1;
		else
			result = 0;

		return result;
	}

	public static<T> boolean contains(T item, T... array) {
		boolean result = false;
		for(T candidate : array) {
			// Null entries never match, so a null item always gives false.
			if(candidate != null && candidate.equals(item)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
}
