/*
 * Holds a tree of items in which each item keeps a parent reference and a synchronized, ordered
 * list of children. The add, set, remove, replace and clear methods update both the list and the
 * parent references. Items are looked up and compared by UID, which also defines equality and
 * hash. The class-filtered queries walk down the subtree depth-first, and getParent(Class) walks
 * up. Every loop over the children list holds the list's lock, so changes from other threads
 * cannot happen during the loop.
 */
package org.dalmevex.dicompasscamera.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class WorkingSetItem implements Comparable<WorkingSetItem>, Cloneable, Serializable {
    public static final int LO_LENGTH = 64; // LO string or text length

    abstract public String getUid();

    abstract public WorkingSetItem newInstance();

    /**
     * Back-reference to the owning item, set only by this class's mutators; it stays null for a
     * root or a detached item.
     */
    private WorkingSetItem parent = null;
    /**
     * The synchronized wrapper makes single calls atomic, but iteration still needs
     * synchronized(children), which each loop below takes.
     */
    private final List<WorkingSetItem> children = Collections.synchronizedList(new ArrayList<WorkingSetItem>());

    public int indexOf(WorkingSetItem item) {
        return children.indexOf(item);
    }

    public boolean contains(WorkingSetItem item) {
        return children.contains(item);
    }

    /**
     * A null item is ignored. The item is not taken out of any earlier parent's list; only its
     * parent reference moves to this item.
     */
    public void add(WorkingSetItem item) {
        if (item != null) {
            children.add(item);
            item.parent = this;
        }
    }

    /**
     * If the index is out of range, the list throws before the element's parent is changed.
     */
    public void set(int index, WorkingSetItem element) {
        if (element != null) {
            children.set(index, element);
            element.parent = this;
        }
    }

    /**
     * Matching uses equals, so any child with the same UID counts as this item.
     */
    public boolean remove(WorkingSetItem item) {
        if (item != null) {
            boolean res = children.remove(item);
            if (res)
                item.parent = null;
            return res;
        }
        return false;
    }

    public boolean replace(WorkingSetItem oldItem, WorkingSetItem newItem) {
        if ((oldItem == null) || (newItem == null))
            return false;
        // The old item is found by UID equality, and the new item takes its slot, so the order of
        // children is kept.
        int index = children.indexOf(oldItem);
        if (index >= 0) {
            oldItem.parent = null;
            newItem.parent = this;
            children.set(index, newItem);
            return true;
        }
        return false;
    }

    /**
     * This is a linear scan that returns the first child whose UID matches; children with a null
     * UID are skipped, so a null uid always gives null.
     */
    public WorkingSetItem getChild(String uid) {
        synchronized (children) {
            for (WorkingSetItem i : children) {
                String iuid = i.getUid();
                if ((iuid != null) && iuid.equals(uid)) {
                    return i;
                }
            }
        }
        return null;
    }

    public WorkingSetItem getChild(int index) {
        return children.get(index);
    }

    public void clear() {
        synchronized (children) {
            for (WorkingSetItem c : children) {
                c.parent = null;
            }
        }
        children.clear();
    }

    public int getChildCount() {
        return children.size();
    }

    @Override
    public int hashCode() {
        // All null-UID items share one hash, as equals treats them as equal.
        return getUid() == null ? 0 : getUid().hashCode();
    }

    /**
     * Equality ignores the concrete subclass, so two different kinds of item with the same UID are
     * equal, and so are two items whose UIDs are both null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof WorkingSetItem) {
            WorkingSetItem other = (WorkingSetItem) obj;
            if (getUid() == null) {
                if (other.getUid() != null) {
                    return false;
                }
            } else if (!getUid().equals(other.getUid())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public WorkingSetItem getParent() {
        return parent;
    }

    /**
     * Returns the nearest ancestor of the given type, never the item itself. If the direct parent
     * is of another type, the search climbs to its parent and so on, and it gives null once it
     * passes the root.
     */
    @SuppressWarnings("unchecked")
    public <T extends WorkingSetItem> T getParent(Class<T> clazz) {
        WorkingSetItem item = this;
        while ((item.getParent() != null) && (!clazz.isInstance(item.getParent()))) {
            item = item.getParent();
        }
        return clazz.isInstance(item.getParent()) ? (T) item.getParent() : null;
    }

    /**
     * The order comes from each subclass's compareTo. A child's lock is taken while the parent's
     * lock is held, always in parent-to-child order.
     */
    public void sort() {
        synchronized (children) {
            Collections.sort(children);
            for (WorkingSetItem child : children) {
                if (child.getChildCount() > 0)
                    child.sort();
            }
        }
    }

    /**
     * A child that matches is added and its own subtree is not searched; a child that does not
     * match is searched instead, so matches nested inside a match are left out.
     */
    @SuppressWarnings("unchecked")
    private <T extends WorkingSetItem> void addChildrenToList(List<T> list, Class<T> clazz) {
        synchronized (children) {
            for (WorkingSetItem c : children) {
                if (clazz.isInstance(c)) {
                    list.add((T)c);
                } else {
                    c.addChildrenToList(list, clazz);
                }
            }
        }
    }

    public <T extends WorkingSetItem> List<T> getChildren(Class<T> clazz) {
        List<T> res = new LinkedList<T>();
        addChildrenToList(res, clazz);
        return res;
    }

    /**
     * This follows the same rule as getChildren: a matching child counts as one, and its
     * descendants are not counted.
     */
    public <T extends WorkingSetItem> int getChildrenCount(Class<T> clazz) {
        int count = 0;
        synchronized (children) {
            for (WorkingSetItem c : children) {
                if (clazz.isInstance(c)) {
                    count++;
                } else {
                    count += c.getChildrenCount(clazz);
                }
            }
        }
        return count;
    }

    public <T extends WorkingSetItem> boolean hasChild(Class<T> clazz) {
        synchronized (children) {
            for (WorkingSetItem c : children) {
                if (clazz.isInstance(c))
                    return true;
                if (c.hasChild(clazz))
                    return true;
            }
        }
        return false;
    }

    /**
     * Disposes all children recursively.
     */
    public void dispose() {
        synchronized (children) {
            for (WorkingSetItem item : children) {
                item.dispose();
            }
        }
    }

}
