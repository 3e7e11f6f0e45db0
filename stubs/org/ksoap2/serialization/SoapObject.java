// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (ksoap2-android is not served):
// a named element with an ordered list of named properties, each a SoapObject, a SoapPrimitive or
// a plain value. Only the members the project calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** An element without namespace, named "anyType" (as an empty or untyped reply element). */
    public SoapObject() {
        this("", "anyType");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    /** The name of the property at index (the element name it is written or was read under). */
    public String getPropertyName(int index) {
        return names.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public boolean hasProperty(String name) {
        return names.contains(name);
    }

    /** The first property of that name; a missing one throws. */
    public Object getProperty(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(index);
    }

    /** The text of a property; a missing one throws. */
    public String getPropertyAsString(String name) {
        // A property whose value is null reads "null" here, while ksoap2 calls toString on the
        // value, so it throws.
        return String.valueOf(getProperty(name));
    }

    /** The text of a property, or "" when it is missing or null. */
    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    /** The text of a property, or the text of defaultThing when it is missing or null. */
    public String getPropertySafelyAsString(String name, Object defaultThing) {
        Object value = hasProperty(name) ? getProperty(name) : null;
        return String.valueOf(value != null ? value : defaultThing);
    }

    /** name{prop=value; ...} : an empty element reads "anyType{}". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            text.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
