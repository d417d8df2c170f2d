package org.dcm4che3.data;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.io.DicomEncodingOptions;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: a DICOM dataset, its
 * elements in tag order, each a VR and a value. Text values are kept as strings (several values
 * joined by a backslash), binary values as their little endian bytes, sequences, encapsulated
 * pixel data and file-backed values as {@link Sequence}, {@link Fragments} and {@link BulkData}.
 * Text is encoded in the Specific Character Set of this dataset or of the one holding it, UTF-8
 * where none is given.
 */
public class Attributes implements Serializable {

    private static final class Element implements Serializable {
        final VR vr;
        final Object value;

        Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    /** Tags compare as unsigned numbers, so groups above 7FFF come last. */
    private static final class TagOrder implements Comparator<Integer>, Serializable {
        @Override
        public int compare(Integer a, Integer b) {
            return Integer.compareUnsigned(a, b);
        }
    }

    private final TreeMap<Integer, Element> elements = new TreeMap<>(new TagOrder());

    /** The dataset whose sequence holds this one; set by {@link Sequence#add}. */
    Attributes parent;

    public Attributes() {
    }

    public Attributes(int initialCapacity) {
    }

    /** A deep copy of other. */
    public Attributes(Attributes other) {
        addAll(other);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /** Always false: this stand-in keeps and writes little endian data only. */
    public boolean bigEndian() {
        return false;
    }

    public VR getVR(int tag) {
        Element e = elements.get(tag);
        return e != null ? e.vr : null;
    }

    /** The stored value (String, byte[], Sequence, Fragments or BulkData), null if absent. */
    public Object getValue(int tag) {
        Element e = elements.get(tag);
        return e != null ? e.value : null;
    }

    /** The tags present, in ascending order. */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (int tag : elements.keySet()) {
            tags[i++] = tag;
        }
        return tags;
    }

    /** The first value, null if the element is absent or its first value empty. */
    public String getString(int tag) {
        return getString(tag, null);
    }

    public String getString(int tag, String defVal) {
        String[] values = getStrings(tag);
        return values != null && values.length > 0 && !values[0].isEmpty() ? values[0] : defVal;
    }

    /** All values (binary ones as decimal numbers, AT as 8 hex digits), null if absent. */
    public String[] getStrings(int tag) {
        Element e = elements.get(tag);
        if (e == null) {
            return null;
        }
        if (e.value instanceof String) {
            String s = (String) e.value;
            if (s.isEmpty()) {
                return new String[0];
            }
            if (!e.vr.isMultiValued()) {
                return new String[] {s};
            }
            String[] values = s.split("\\\\", -1);
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].trim();
            }
            return values;
        }
        if (e.value instanceof byte[]) {
            String[] values = new String[((byte[]) e.value).length / e.vr.width];
            for (int i = 0; i < values.length; i++) {
                Number n = number(e.vr, (byte[]) e.value, i);
                values[i] = e.vr == VR.AT ? String.format("%08X", n.intValue()) : n.toString();
            }
            return values;
        }
        return null;
    }

    /**
     * The first value as int: binary values as they are, text (IS) parsed, so an unparsable value
     * throws NumberFormatException. defVal if absent or empty.
     */
    public int getInt(int tag, int defVal) {
        Element e = elements.get(tag);
        if (e != null && e.value instanceof byte[]) {
            return ((byte[]) e.value).length >= e.vr.width ? number(e.vr, (byte[]) e.value, 0).intValue() : defVal;
        }
        String s = getString(tag);
        return s != null ? Integer.parseInt(s) : defVal;
    }

    /** A DA (or DT) value as a Date in the local time zone; null if absent, empty or unparsable. */
    public Date getDate(int tag) {
        String s = getString(tag);
        return s != null && s.length() > 8 ? toDate(s.substring(0, 8), s.substring(8)) : toDate(s, null);
    }

    /** The date of the DA tag in the high 32 bits with the time of the TM tag in the low ones. */
    public Date getDate(long tag) {
        return toDate(getString((int) (tag >>> 32)), getString((int) tag));
    }

    public void setString(int tag, VR vr, String... values) {
        if (values == null) {
            values = new String[0];
        }
        if (vr.isText()) {
            put(tag, vr, join(values));
            return;
        }
        Number[] numbers = new Number[values.length];
        int n = 0;
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                numbers[n++] = vr == VR.AT ? Long.parseLong(v.trim(), 16)
                        : vr.isFloat() ? (Number) Double.parseDouble(v) : (Number) Long.parseLong(v.trim());
            }
        }
        put(tag, vr, binary(vr, n, numbers));
    }

    /** An AT value is a tag; text VRs (IS) take the decimal form. */
    public void setInt(int tag, VR vr, int... values) {
        Number[] numbers = new Number[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = values[i];
        }
        setNumbers(tag, vr, numbers);
    }

    public void setDouble(int tag, VR vr, double... values) {
        Number[] numbers = new Number[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = values[i];
        }
        setNumbers(tag, vr, numbers);
    }

    /** Formats each date as DA, TM or DT (the latter two with milliseconds), in local time. */
    public void setDate(int tag, VR vr, Date... values) {
        String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
        String[] s = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = new SimpleDateFormat(pattern, Locale.ROOT).format(values[i]);
        }
        setString(tag, vr, s);
    }

    /** Sets the DA tag in the high 32 bits and the TM tag in the low ones from one date. */
    public void setDate(long tag, Date date) {
        setDate((int) (tag >>> 32), VR.DA, date);
        setDate((int) tag, VR.TM, date);
    }

    /** An element with no value (an empty sequence for SQ). */
    public void setNull(int tag, VR vr) {
        if (vr == VR.SQ) {
            newSequence(tag, 0);
        } else {
            put(tag, vr, vr.isText() ? "" : new byte[0]);
        }
    }

    /** Stores value as it is, e.g. a {@link BulkData} or {@link Fragments}. */
    public void setValue(int tag, VR vr, Object value) {
        put(tag, vr, value);
    }

    public void setSpecificCharacterSet(String... charsets) {
        setString(Tag.SpecificCharacterSet, VR.CS, charsets);
    }

    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence seq = new Sequence(this, initialCapacity);
        put(tag, VR.SQ, seq);
        return seq;
    }

    public Sequence getSequence(int tag) {
        Object v = getValue(tag);
        return v instanceof Sequence ? (Sequence) v : null;
    }

    public Fragments newFragments(int tag, VR vr, int initialCapacity) {
        Fragments frags = new Fragments(vr, false, initialCapacity);
        put(tag, vr, frags);
        return frags;
    }

    /** Copies every element of other into this, replacing elements of the same tag. */
    public void addAll(Attributes other) {
        for (Map.Entry<Integer, Element> en : other.elements.entrySet()) {
            put(en.getKey(), en.getValue().vr, copy(en.getValue().value));
        }
    }

    /**
     * Copies the elements of other whose tags selection holds. Where selection has a sequence with
     * items, only the tags of those items are copied from each item of other's sequence.
     */
    public void addSelected(Attributes other, Attributes selection) {
        for (int tag : selection.tags()) {
            Element e = other.elements.get(tag);
            if (e == null) {
                continue;
            }
            Sequence sel = selection.getSequence(tag);
            if (sel == null || sel.isEmpty() || !(e.value instanceof Sequence)) {
                put(tag, e.vr, copy(e.value));
                continue;
            }
            Attributes keys = new Attributes();
            for (Attributes item : sel) {
                keys.addAll(item);
            }
            Sequence seq = newSequence(tag, sel.size());
            for (Attributes item : (Sequence) e.value) {
                Attributes selected = new Attributes();
                selected.addSelected(item, keys);
                seq.add(selected);
            }
        }
    }

    /**
     * The encoded length of this dataset as DicomOutputStream writes it: sequences and items of
     * undefined length, values padded to even length.
     */
    public int calcLength(DicomEncodingOptions opts, boolean explicitVR) {
        // opts is ignored: every sequence and item is counted with undefined length and a
        // delimiter, whereas dcm4che3 honours the lengths that opts asks for.
        int len = 0;
        for (Map.Entry<Integer, Element> en : elements.entrySet()) {
            Object v = en.getValue().value;
            len += explicitVR && en.getValue().vr.isLongLength() ? 12 : 8;
            if (v instanceof Sequence) {
                for (Attributes item : (Sequence) v) {
                    len += 16 + item.calcLength(opts, explicitVR);
                }
                len += 8;
            } else if (v instanceof Fragments) {
                for (Object frag : (Fragments) v) {
                    len += 8 + even(frag instanceof BulkData ? ((BulkData) frag).length()
                            : frag instanceof byte[] ? ((byte[]) frag).length : 0);
                }
                len += 8;
            } else {
                len += even(v instanceof BulkData ? ((BulkData) v).length() : getBytes(en.getKey()).length);
            }
        }
        return len;
    }

    /** The unpadded encoding of a text or binary value; for the io package. */
    public byte[] getBytes(int tag) {
        Object v = getValue(tag);
        return v instanceof String ? ((String) v).getBytes(charset()) : (byte[]) v;
    }

    /** Stores an encoded text or binary value; text is decoded and its padding dropped. */
    public void setBytes(int tag, VR vr, byte[] b) {
        if (!vr.isText()) {
            put(tag, vr, b);
            return;
        }
        int end = b.length;
        while (end > 0 && (b[end - 1] == ' ' || b[end - 1] == 0)) {
            end--;
        }
        put(tag, vr, new String(b, 0, end, charset()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb, "");
        return sb.toString();
    }

    private void appendTo(StringBuilder sb, String prefix) {
        for (Map.Entry<Integer, Element> en : elements.entrySet()) {
            int tag = en.getKey();
            Object v = en.getValue().value;
            sb.append(prefix).append(String.format("(%04X,%04X) ", tag >>> 16, tag & 0xFFFF))
                    .append(en.getValue().vr).append(' ');
            if (v instanceof Sequence) {
                sb.append(((Sequence) v).size()).append(" items\n");
                for (Attributes item : (Sequence) v) {
                    item.appendTo(sb, prefix + '>');
                }
            } else if (v instanceof Fragments) {
                sb.append(((Fragments) v).size()).append(" fragments\n");
            } else if (v instanceof byte[] && ((byte[]) v).length > 64) {
                sb.append(((byte[]) v).length).append(" bytes\n");
            } else {
                String s = v instanceof String || v instanceof byte[] ? join(getStrings(tag)) : String.valueOf(v);
                sb.append('[').append(s.length() > 64 ? s.substring(0, 64) + "..." : s).append("]\n");
            }
        }
    }

    private void put(int tag, VR vr, Object value) {
        elements.put(tag, new Element(vr, value));
    }

    private Object copy(Object value) {
        if (value instanceof Sequence) {
            Sequence seq = new Sequence(this, ((Sequence) value).size());
            for (Attributes item : (Sequence) value) {
                seq.add(new Attributes(item));
            }
            return seq;
        }
        if (value instanceof Fragments) {
            Fragments frags = new Fragments(null, false, ((Fragments) value).size());
            frags.addAll((Fragments) value);
            return frags;
        }
        return value;
    }

    private void setNumbers(int tag, VR vr, Number[] numbers) {
        if (!vr.isText()) {
            put(tag, vr, binary(vr, numbers.length, numbers));
            return;
        }
        String[] s = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            s[i] = numbers[i] instanceof Double ? ds((Double) numbers[i]) : numbers[i].toString();
        }
        setString(tag, vr, s);
    }

    /** A DS value: at most 16 characters (PS3.5 6.2). */
    private static String ds(double d) {
        String s = Double.toString(d);
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return s.length() <= 16 ? s : String.format(Locale.ROOT, "%.9E", d);
    }

    private static String join(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "\\" : "").append(values[i] != null ? values[i] : "");
        }
        return sb.toString();
    }

    private static byte[] binary(VR vr, int count, Number[] values) {
        ByteBuffer bb = ByteBuffer.allocate(count * vr.width).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            Number n = values[i];
            if (vr == VR.AT) {
                bb.putShort((short) (n.intValue() >>> 16)).putShort(n.shortValue());
            } else if (vr.isFloat()) {
                if (vr.width == 4) {
                    bb.putFloat(n.floatValue());
                } else {
                    bb.putDouble(n.doubleValue());
                }
            } else if (vr.width == 1) {
                bb.put(n.byteValue());
            } else if (vr.width == 2) {
                bb.putShort(n.shortValue());
            } else if (vr.width == 4) {
                bb.putInt(n.intValue());
            } else {
                bb.putLong(n.longValue());
            }
        }
        return bb.array();
    }

    private static Number number(VR vr, byte[] b, int i) {
        ByteBuffer bb = ByteBuffer.wrap(b, i * vr.width, vr.width).order(ByteOrder.LITTLE_ENDIAN);
        switch (vr) {
            case AT:
                return (bb.getShort() & 0xFFFF) << 16 | bb.getShort() & 0xFFFF;
            case FL:
            case OF:
                return bb.getFloat();
            case FD:
            case OD:
                return bb.getDouble();
            case SS:
                return bb.getShort();
            case SL:
                return bb.getInt();
            case US:
            case OW:
                return bb.getShort() & 0xFFFF;
            case UL:
            case OL:
                return bb.getInt() & 0xFFFFFFFFL;
            case SV:
            case UV:
            case OV:
                return bb.getLong();
            default:
                return bb.get() & 0xFF;
        }
    }

    private static int even(int len) {
        return (len + 1) & ~1;
    }

    private static Date toDate(String da, String tm) {
        if (da == null) {
            return null;
        }
        try {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Integer.parseInt(da.substring(0, 4)), Integer.parseInt(da.substring(4, 6)) - 1,
                    Integer.parseInt(da.substring(6, 8)));
            String t = tm != null ? tm.replace(":", "") : "";
            int[] fields = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
            for (int i = 0; i < 3 && t.length() >= 2 * i + 2; i++) {
                c.set(fields[i], Integer.parseInt(t.substring(2 * i, 2 * i + 2)));
            }
            if (t.length() > 7 && t.charAt(6) == '.') {
                c.set(Calendar.MILLISECOND, Integer.parseInt((t.substring(7) + "00").substring(0, 3)));
            }
            return c.getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * With no Specific Character Set anywhere, this stub uses UTF-8, where dcm4che3 uses its
     * default character set; ISO 2022 terms map to one fixed charset here, with no switching on
     * escape sequences as dcm4che3 does.
     */
    private Charset charset() {
        String[] codes = getStrings(Tag.SpecificCharacterSet);
        if (codes == null) {
            return parent != null ? parent.charset() : StandardCharsets.UTF_8;
        }
        for (String code : codes) {
            String name = charsetName(code.replace("ISO 2022 IR ", "ISO_IR "));
            if (name != null) {
                return Charset.forName(name);
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** The Java charset of a Specific Character Set term (PS3.3 C.12.1.1.2). */
    private static String charsetName(String code) {
        switch (code) {
            case "ISO_IR 100":
                return "ISO-8859-1";
            case "ISO_IR 101":
                return "ISO-8859-2";
            case "ISO_IR 109":
                return "ISO-8859-3";
            case "ISO_IR 110":
                return "ISO-8859-4";
            case "ISO_IR 144":
                return "ISO-8859-5";
            case "ISO_IR 127":
                return "ISO-8859-6";
            case "ISO_IR 126":
                return "ISO-8859-7";
            case "ISO_IR 138":
                return "ISO-8859-8";
            case "ISO_IR 148":
                return "ISO-8859-9";
            case "ISO_IR 192":
                return "UTF-8";
            case "GB18030":
            case "GBK":
                return code;
            default:
                return null;
        }
    }
}
