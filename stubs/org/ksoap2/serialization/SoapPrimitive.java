// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (ksoap2-android is not served):
// a leaf element holding its text value. Only the members the project calls.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final Object value;

    public SoapPrimitive(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value gives "" here, where ksoap2's SoapPrimitive gives null.
        return value == null ? "" : value.toString();
    }
}
