package org.dalmevex.lib.persistence.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.dalmevex.lib.persistence.Encrypted;
import org.dalmevex.lib.persistence.Name;
import org.dalmevex.lib.persistence.Nullable;
import org.dalmevex.lib.persistence.PersistenceManager;
import org.dalmevex.lib.persistence.PersistenceManagerException;
import org.dalmevex.lib.types.DateFactory;

/**
 * XML Persistent Manager
 * 
 */
public class XMLManager extends PersistenceManager {

	private XMLManager() {
	}

	/**
	 * Load XML file to Document object
	 * 
	 * @param inputXML
	 *            XML input stream
	 * @return Document Document object of loaded XML
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static Document loadXMLDocument(InputStream inputXML)
			throws JDOMException, IOException {
		return loadXMLDocument(inputXML, true);
	}

	/**
	 * Load XML file to Document object
	 * 
	 * @param inputXML
	 *            XML input stream
	 * @return Document Document object of loaded XML
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static Document loadXMLDocument(InputStream inputXML,
			boolean validity) throws JDOMException, IOException {
		SAXBuilder parser = new SAXBuilder();
		// Parsing is always non-validating; the validity flag is not used.
		parser.setXMLReaderFactory(XMLReaders.NONVALIDATING);
		// Do not resolve external entities or external DTDs
		parser.setFeature(
				"http://xml.org/sax/features/external-general-entities",
				false);
		parser.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		parser.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		Document doc;
		try {
			doc = parser.build(inputXML);
		} finally {
			// The caller's stream is closed here whether or not parsing succeeds; it cannot be
			// read again afterwards.
			if (inputXML != null) {
				inputXML.close();
			}
		}
		return doc;
	}

	/**
	 * Load XML root element
	 * 
	 * @param is
	 *            Input stream
	 * @param rootElName
	 *            Title of XML root element
	 * @return Root element
	 * @throws IOException
	 */
	public static Element loadRootElement(InputStream is, String rootElName)
			throws IOException {
		try {
			Document doc = loadXMLDocument(is);
			Element el = doc.getRootElement();
			// rootElName is treated as a regular expression and must match the whole element name,
			// so "item.*" accepts "items" and "itemList".
			if ((el == null) || (!el.getName().matches(rootElName)))
				throw new IOException("Root element is missing or invalid");
			return el;
		} catch (JDOMException e) {
			// Parse errors are wrapped in IOException so callers handle one checked exception
			// type.
			throw new IOException("Invalid XML format", e);
		}
	}

	/**
	 * Renames the root element and each of its children with the given old
	 * name
	 * 
	 * @param root
	 *            Root element
	 * @param newName
	 *            New name of root element
	 * @param oldChildName
	 *            Old name of each child element
	 * @param newChildName
	 *            New name of each child element
	 */
	public static Element convertListElement(Element root, String newName,
			String oldChildName, String newChildName) {
		root.setName(newName);
		// Only direct children with the exact old name are renamed; deeper descendants are left as
		// they are.
		List<?> list = root.getChildren(oldChildName);
		for (Object o : list) {
			((Element) o).setName(newChildName);
		}
		return root;
	}

	/**
	 * Save XML document to output stream
	 * 
	 * @param os
	 *            Output stream
	 * @param document
	 *            XML document
	 * @throws IOException
	 */
	public static void saveXMLDocument(OutputStream os, Document document)
			throws IOException {
		saveXMLDocument(os, document, new XMLOutputter());
	}

	/**
	 * Save XML document to output stream with XMLOutputter
	 * 
	 * @param os
	 *            Output stream
	 * @param document
	 *            XML document
	 * @param serializer
	 *            XMLOutputter
	 * @throws IOException
	 */
	public static void saveXMLDocument(OutputStream os, Document document,
			XMLOutputter serializer) throws IOException {
		OutputStreamWriter writer = null;
		try {
			// Output is always written as UTF-8 in pretty format, overriding any format already
			// set on the passed serializer.
			writer = new OutputStreamWriter(os, "UTF-8");
			Format fmt = Format.getPrettyFormat();
			serializer.setFormat(fmt);
			serializer.output(document, writer);

		} finally {
			if (writer != null) {
				// Closing the writer also closes the caller's stream.
				writer.close();
			}
		}
	}

	/**
	 * Save XML root element to output stream
	 * 
	 * @param os
	 *            Output stream
	 * @param root
	 *            Root element
	 * @throws IOException
	 */
	public static void saveRootElement(OutputStream os, Element root)
			throws IOException {
		// The Document constructor throws if root already has a parent, so a detached element is
		// expected.
		saveXMLDocument(os, new Document(root));
	}

	/**
	 * Iterate through elements
	 * 
	 * @param el
	 *            Parent XML element
	 * @param objCls
	 *            Object class of each child
	 * @param item
	 *            Title of each child element
	 */
	@SuppressWarnings("unchecked")
	public static <T extends XMLPersistent> Iterable<T> iterate(Element el,
			Class<T> objCls, String item) {
		// iterate builds the whole list eagerly; every child is loaded before the first is
		// returned.
		List<T> ret = new LinkedList<T>();
		List<?> list = el.getChildren(item);
		for (Object o : list) {
			ret.add(load(objCls, (Element) o));
		}
		return ret;
	}

	/**
	 * Read XML list, where each item conforms to objCls
	 * 
	 * @param el
	 *            Parent XML element
	 * @param objCls
	 *            Object class of each child
	 * @param item
	 *            Title of each child element
	 */
	@SuppressWarnings("unchecked")
	public static <T extends XMLPersistent> List<T> loadList(Element el,
			Class<T> objCls, String item) {
		List<T> list = new Vector<T>();
		for (Object o : el.getChildren(item)) {
			list.add(load(objCls, (Element) o));
		}
		return list;
	}

	/**
	 * XMLPersistent instance creator method
	 * 
	 * @param <T>
	 *            Class specified in objCls and its subclass
	 * @param objCls
	 *            Class of instantiated object
	 * @param el
	 *            XML element that will be used as DataSource
	 */
	public static <T extends XMLPersistent> T load(Class<T> objCls, Element el) {
		return load(objCls, el, true);
	}

	/**
	 * XMLPersistent instance creator method
	 * 
	 * @param <T>
	 *            Class specified in objCls and its subclass
	 * @param objCls
	 *            Class of instantiated object
	 * @param el
	 *            XML element that will be used as DataSource
	 * @param recursive
	 *            if subItems also should be processed
	 */
	public static <T extends XMLPersistent> T load(Class<T> objCls,
			Element el, boolean recursive) {
		// Create new object
		T obj;
		try {
			// Each class loaded this way needs an accessible no-argument constructor.
			obj = objCls.newInstance();
		} catch (InstantiationException e) {
			throw new PersistenceManagerException(
					"Unable to create new instance of class "
							+ objCls.getCanonicalName());
		} catch (IllegalAccessException e) {
			throw new PersistenceManagerException(
					"Unable to access default constructor for class "
							+ objCls.getCanonicalName());
		}
		return load(objCls, el, recursive, obj);
	}

	/**
	 * XMLPersistent instance load method
	 * 
	 * @param obj
	 *            Instance that will be loaded
	 * @param el
	 *            Data source as JDOM Element
	 */
	public static <T extends XMLPersistent> void load(T obj, Element el) {
		// The runtime class, not a declared supertype, decides which fields are loaded.
		@SuppressWarnings("unchecked")
		Class<T> objCls = (Class<T>) obj.getClass();
		load(objCls, el, true, obj);
	}

	/**
	 * XML object loading implementation
	 * 
	 * @param <T>
	 *            Class specified in objCls and its subclass
	 * @param objCls
	 *            Class of instantiated object
	 * @param el
	 *            XML element that will be used as DataSource
	 * @param recursive
	 *            if subItems also should be processed
	 * @param obj
	 *            Instance of loaded class
	 */
	@SuppressWarnings("unchecked")
	private static <T extends XMLPersistent> T load(Class<T> objCls,
			Element el, boolean recursive, T obj) {
		// Classes implementing XMLPersistentCustom take over their whole element; no field
		// reflection, Name, List, Nullable or Encrypted handling applies to them.
		if (XMLPersistentCustom.class.isAssignableFrom(objCls)) {
			((XMLPersistentCustom) obj).loadFromXML(el);
		} else {
			// Load every field that should be persistent
			for (Field field : getPersistentFields(objCls)) {
				String fieldName, setter;
				// The Name annotation changes only the XML attribute or child tag; the setter is
				// still derived from the Java field name, so renaming the tag never needs a setter
				// rename.
				fieldName = (field.isAnnotationPresent(Name.class) ? field
						.getAnnotation(Name.class).value() : field.getName());
				setter = _setter(field.getName());
				Class<?> cls = field.getType();
				try {
					org.dalmevex.lib.persistence.List lsAnn = field.getAnnotation(org.dalmevex.lib.persistence.List.class);
					if (lsAnn != null) {
						Type genericType = Object.class;
						// A raw List field leaves genericType as Object, which is neither
						// XMLPersistentCustom nor XMLPersistent, so any child element found for it
						// fails with "Invalid sub type"; an empty list still loads.
						if (field.getGenericType() instanceof ParameterizedType) {
							ParameterizedType t = (ParameterizedType) field
									.getGenericType();
							Type[] gTypes = t.getActualTypeArguments();
							if (gTypes.length != 1)
								throw new PersistenceManagerException(
										"List can not have more than 1 generic interfaces");
							genericType = gTypes[0];
						}
						Class<?> lsCls;
						try {
							// The concrete list class comes from the annotation by name and must
							// be a List with a public no-argument constructor.
							lsCls = Class.forName(lsAnn.type());
						} catch (ClassNotFoundException e1) {
							throw new PersistenceManagerException("Class "
									+ lsAnn.type() + " not found");
						}
						List<Object> list;
						try {
							list = (List<Object>) lsCls
									.getConstructor()
									.newInstance();
						} catch (InstantiationException e) {
							throw new PersistenceManagerException(
									"Can not create instance of " + lsCls);
						}
						// The new empty list is handed to the setter before items are added, so
						// the object holds the same instance that the loop below fills.
						objCls.getMethod(setter, cls).invoke(obj, list);
						String item = lsAnn.item();
						// A blank item name falls back to the field's XML name, so each list entry
						// is stored as a repeated child carrying the field's tag, directly under
						// this element.
						if (item.trim().length() == 0)
							item = fieldName;
						for (Object child : el.getChildren(item)) {
							Element listChild = (Element) child;
							if ((genericType instanceof Class)
									&& (XMLPersistentCustom.class
											.isAssignableFrom((Class) genericType))) {
								XMLPersistentCustom lsItem;
								try {
									lsItem = ((Class<? extends XMLPersistentCustom>) genericType)
											.getConstructor().newInstance();
								} catch (InstantiationException e) {
									throw new PersistenceManagerException(
											"Unable to create instance of XMLPersistentCustom "
													+ ((Class) genericType)
															.getCanonicalName());
								}
								lsItem.loadFromXML(listChild);
								list.add(lsItem);
							} else if ((genericType instanceof Class)
									&& (XMLPersistent.class
											.isAssignableFrom((Class) genericType))) {
								XMLPersistent lsItem;
								// Plain XMLPersistent list items go through the two-argument load,
								// which is always recursive, whatever the caller passed as
								// recursive.
								lsItem = load(
										(Class<? extends XMLPersistent>) genericType,
										listChild);
								list.add(lsItem);
							} else {
								throw new PersistenceManagerException(
										"Invalid sub type " + genericType);
							}
						}
					} else if (XMLPersistent.class.isAssignableFrom(cls)) {
						Element customObjEl;
						customObjEl = el.getChild(fieldName);
						// When recursion is off or the child tag is absent, the setter is not
						// called and the field keeps whatever the constructor set.
						if ((recursive) && (customObjEl != null)) {
							if (XMLPersistentCustom.class
									.isAssignableFrom(cls)) {
								XMLPersistentCustom customObj;
								try {
									customObj = ((Class<? extends XMLPersistentCustom>) cls)
											.getConstructor().newInstance();
								} catch (InstantiationException e) {
									throw new PersistenceManagerException(
											"Unable to create instance of XMLPersistentCustom "
													+ cls.getCanonicalName());
								}
								customObj.loadFromXML(customObjEl);
								objCls.getMethod(setter, cls).invoke(obj,
										customObj);
							} else {
								objCls.getMethod(setter, cls).invoke(
										obj,
										load((Class<? extends XMLPersistent>) cls,
												customObjEl, recursive));
							}
						}
					} else {
						String value = el.getAttributeValue(fieldName);
						// A missing attribute leaves the field untouched unless it is Nullable, in
						// which case the setter receives null; for a primitive field that null
						// makes the reflective call throw, reported as "Unknown field".
						if (value == null) {
							if (field.isAnnotationPresent(Nullable.class)) {
								// The null is wrapped in an Object array so invoke sees one null
								// argument rather than a null argument array.
								objCls.getMethod(setter, cls).invoke(obj,
										new Object[] { null });
							}
						} else {
							// Decryption runs before type conversion, matching save, which
							// encrypts the already formatted attribute text.
							if (field.isAnnotationPresent(Encrypted.class))
								value = decrypt(value);
							// The setter is looked up with the field's declared type, so an int
							// field needs setX(int) and an Integer field needs setX(Integer); a
							// NumberFormatException from these parsers is an
							// IllegalArgumentException and is reported as "Unknown field".
							if (cls.equals(Integer.class)
									|| (cls.equals(int.class))) {
								objCls.getMethod(setter, cls).invoke(obj,
										Integer.parseInt(value));
							} else if (cls.equals(Long.class)
									|| (cls.equals(long.class))) {
								objCls.getMethod(setter, cls).invoke(obj,
										Long.parseLong(value));
							} else if (cls.equals(String.class)) {
								objCls.getMethod(setter, cls).invoke(obj, value);
							} else if (cls.equals(Boolean.class)
									|| (cls.equals(boolean.class))) {
								// Boolean.parseBoolean never fails: any text other than "true",
								// case ignored, gives false.
								objCls.getMethod(setter, cls).invoke(obj,
										Boolean.parseBoolean(value));
							} else if (cls.equals(Double.class)
									|| (cls.equals(double.class))) {
								objCls.getMethod(setter, cls).invoke(obj,
										Double.parseDouble(value));
							} else if (cls.equals(Float.class)
									|| (cls.equals(float.class))) {
								objCls.getMethod(setter, cls).invoke(obj,
										Float.parseFloat(value));
							} else if (cls.equals(Date.class)) {
								objCls.getMethod(setter, cls).invoke(obj,
										DateFactory.parseDate(value));
							} else if (!XMLPersistent.class
									.isAssignableFrom(cls)) {
								throw new PersistenceManagerException(
										"Unsupported data type "
												+ cls.getCanonicalName());
							}
						}
					}

				} catch (IllegalArgumentException e) {
					// Reflection and parse failures are all rethrown as the unchecked
					// PersistenceManagerException, so callers see one exception type per field.
					throw new PersistenceManagerException("Unknown field "
							+ field.getName() + " in class "
							+ obj.getClass().getCanonicalName(), e);
				} catch (IllegalAccessException e) {
					throw new PersistenceManagerException(
							"Unable to access field " + field.getName()
									+ " in class "
									+ obj.getClass().getCanonicalName());
				} catch (SecurityException e) {
					throw new PersistenceManagerException(
							"SecurityException on setter " + setter
									+ " in class "
									+ obj.getClass().getCanonicalName(), e);
				} catch (InvocationTargetException e) {
					throw new PersistenceManagerException(
							"InvocationTargetException on setter " + setter
									+ " in class "
									+ obj.getClass().getCanonicalName(), e);
				} catch (NoSuchMethodException e) {
					throw new PersistenceManagerException("Setter " + setter
							+ " not specified in class "
							+ obj.getClass().getCanonicalName());
				}
			}
		}
		return obj;
	}

	/**
	 * XML object saving implementation
	 * 
	 * @param obj
	 *            Object that will be persisted to XML
	 * @param el
	 *            XML element that will be used as data storage
	 */
	public static Element save(XMLPersistent obj, Element el) {
		return save(obj, el, true);
	}

	/**
	 * Save list of XML persistent objects to XML
	 * 
	 * @param list
	 *            List of objects to persist
	 * @param el
	 *            XML element that will be used as data storage
	 * @param childName
	 *            Tag of each XML child item
	 */
	public static Element saveList(List<? extends XMLPersistent> list,
			Element el, String childName) {
		for (XMLPersistent it : list)
			el.addContent(save(it, new Element(childName)));
		return el;
	}

	/**
	 * XML object saving implementation
	 * 
	 * @param obj
	 *            Object that will be persisted to XML
	 * @param el
	 *            XML element that will be used as data storage
	 * @param recursive
	 *            if all child objects should be processed
	 */
	public static Element save(XMLPersistent obj, Element el, boolean recursive) {
		@SuppressWarnings("unchecked")
		Class<? extends XMLPersistent> objCls = (Class<? extends XMLPersistent>) obj
				.getClass();
		if (XMLPersistentCustom.class.isAssignableFrom(objCls)) {
			// The custom storeToXML may return a different element than the one passed in, and
			// that result is what is returned.
			el = ((XMLPersistentCustom) obj).storeToXML(el);
		} else {
			// Save every field that should be persistent
			for (Field field : getPersistentFields(objCls)) {
				String fieldName, getter;
				fieldName = (field.isAnnotationPresent(Name.class) ? field
						.getAnnotation(Name.class).value() : field.getName());
				getter = _getter(field.getName());
				Class<?> cls = field.getType();
				try {
					// The getter is called for every field before the type check, so an
					// unsupported field type still needs a public getter to reach its error.
					Object val = objCls.getMethod(getter).invoke(obj);
					org.dalmevex.lib.persistence.List lsAnn = field.getAnnotation(org.dalmevex.lib.persistence.List.class);
					if (lsAnn != null) {
						// A null list writes nothing, and loading that element back yields an
						// empty list, not null.
						if (val != null) {
							String item = lsAnn.item();
							if (item.trim().length() == 0)
								item = fieldName;
							List<?> list = (List<?>) val;
							// List items are appended directly to el, not to a wrapper element,
							// which is why load reads them with el.getChildren(item).
							for (Object li : list) {
								if (li instanceof XMLPersistent)
									el.addContent(save((XMLPersistent) li,
											new Element(item)));
								else
									throw new PersistenceManagerException(
											"List item "
													+ getter
													+ " does not implements XMLPersistent");
							}
						}
					} else if (cls.equals(Integer.class)
							|| (cls.equals(int.class))
							|| (cls.equals(Long.class))
							|| (cls.equals(long.class))
							|| (cls.equals(Float.class))
							|| (cls.equals(float.class))
							|| (cls.equals(Double.class))
							|| (cls.equals(double.class))
							|| (cls.equals(String.class))
							|| cls.equals(Boolean.class)
							|| cls.equals(boolean.class)) {
						// Null values write no attribute; on load that becomes "leave unchanged"
						// or, for Nullable fields, null.
						if (val != null)
							el.setAttribute(fieldName, val.toString());
					} else if (cls.equals(Date.class)) {
						if (val != null)
							el.setAttribute(fieldName, DateFactory.toString((Date) val));
					} else if (XMLPersistent.class.isAssignableFrom(cls)) {
						if (recursive && val != null) {
							if (XMLPersistentCustom.class.isAssignableFrom(cls)) {
								el.addContent(((XMLPersistentCustom) val)
										.storeToXML(new Element(fieldName)));
							} else
								el.addContent(save((XMLPersistent) val,
										new Element(fieldName), recursive));
						}
					} else {
						throw new PersistenceManagerException(
								"Unsupported data type " + cls.getCanonicalName());
					}
					// Encryption rewrites the attribute just written, so it applies only to
					// attribute-stored fields; child elements carry no attribute under fieldName
					// and are skipped.
					if (lsAnn == null && field.isAnnotationPresent(Encrypted.class)) {
						String val2Enc = el.getAttributeValue(fieldName);
						if (val2Enc != null)
							el.setAttribute(fieldName, encrypt(val2Enc));
					}
				} catch (NoSuchMethodException e) {
					throw new PersistenceManagerException("Getter " + getter
							+ " not specified in class "
							+ obj.getClass().getCanonicalName());
				} catch (IllegalAccessException e) {
					throw new PersistenceManagerException(
							"Unable to access field " + field.getName()
									+ " in class "
									+ obj.getClass().getCanonicalName());
				} catch (InvocationTargetException e) {
					throw new PersistenceManagerException(
							"InvocationTargetException on getter " + getter
									+ " in class "
									+ obj.getClass().getCanonicalName(), e);
				}
			}
		}
		return el;
	}

}
