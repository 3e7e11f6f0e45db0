/*
 * Checks that CompanyProperties reads a login reply's company block, and that every limit the
 * reply leaves out stays at -1.
 */
package com.welrotix.form.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

public class CompanyPropertiesTest {

    @Test
    public void limitsTheLoginReplyLeavesOutAreUnlimited() {
        SoapObject company = new SoapObject("", "empresa")
                .addProperty("modo_quiosco", "true")
                .addProperty("numero_formularios_borrador", "20")
                .addProperty("numero_horas_enviados", "48");
        // The company block sits under the property empresa of the outer reply object, which is
        // what the constructor is given.
        CompanyProperties properties = new CompanyProperties(new SoapObject("", "r").addProperty("empresa", company));

        assertTrue(properties.isKioskMode());
        // The draft count and the sent hours come from the reply's texts, parsed as integers.
        assertEquals(20, properties.getDraftNumber());
        assertEquals(48, properties.getSentExpiration());
        // Missing counts and hours keep the "no limit" default (-1), not 0 (which would empty the list)
        assertEquals(-1, properties.getDraftExpiration());
        assertEquals(-1, properties.getSignPendingNumber());
        assertEquals(-1, properties.getSentNumber());
    }
}
