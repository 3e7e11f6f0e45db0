package com.welrotix.form.model

import app.util.SoapValueParser
import org.ksoap2.serialization.SoapObject
import java.io.Serializable

/**
 * Holds one serializable condition, tied to a field name and value, that shows or hides a
 * destination of the kind given by destinationType, matching the DESTINATION_* constants. It is
 * built either from explicit values or by reading named properties of a SoapObject through
 * SoapValueParser. Because the setters are private, a condition is fixed after construction.
 */
class FieldCondition : Serializable {
    var fieldName: String
        private set
    var value: String
        private set
    var operation: Boolean
        private set
    var destinationType: Int
        private set
    var destination: String
        private set
    var order: Int
        private set

    constructor(fieldName: String, value: String, operation: Boolean, destinationType: Int,
            destination: String, order: Int) {
        this.fieldName = fieldName
        this.value = value
        this.operation = operation
        this.destinationType = destinationType
        this.destination = destination
        this.order = order
    }

    constructor(fieldConditionObject: SoapObject) {
        fieldName = SoapValueParser.getStringProperty(fieldConditionObject, DATA_FIELD)
        value = SoapValueParser.getStringProperty(fieldConditionObject, DATA_VALUE)
        // Only an operation value of 1 maps to true (OPERATION_SHOW); every other integer becomes
        // false (OPERATION_HIDE).
        operation = SoapValueParser.getIntProperty(fieldConditionObject, DATA_OPERATION) == 1
        destinationType = SoapValueParser.getIntProperty(fieldConditionObject,
                DATA_DESTINATION_TYPE)
        destination = SoapValueParser.getStringProperty(fieldConditionObject,
                DATA_DESTINATION)
        order = SoapValueParser.getIntProperty(fieldConditionObject, DATA_ORDER)
    }

    override fun toString(): String {
        // Example: name "Qty", operation true, destination "Total", type 1 and order 2 give
        // "Qty_true_Total(1)[2]".
        return "${fieldName}_${operation}_${destination}(${destinationType})[${order}]"
    }

    companion object {
        const val OPERATION_SHOW = true
        const val OPERATION_HIDE = false
        const val DESTINATION_FIELD = 1
        const val DESTINATION_SECTION = 2
        const val DESTINATION_SECTION_LINE = 3
        private val TAG = FieldCondition::class.java.simpleName
        /**
         * These are the property names the SoapObject constructor looks up.
         */
        const val DATA_FIELD = "Nombre"
        const val DATA_OPERATION = "IdTipoOperacion"
        const val DATA_DESTINATION_TYPE = "IdTipoDestino"
        const val DATA_DESTINATION = "NombreDestino"
        const val DATA_VALUE = "Valor"
        const val DATA_ORDER = "Orden"
        /**
         * Kept fixed so serialized instances stay readable while the class shape is unchanged.
         */
        private const val serialVersionUID = -2820172337522181488L
    }
}
