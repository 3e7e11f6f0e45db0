package com.welrotix.form.model;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import app.util.SoapValueParser;

/**
 * Representa las propiedades de una empresa.
 */
public class CompanyProperties implements Serializable {

    private static final String TAG = CompanyProperties.class.getSimpleName();

    private final String RESPONSE_COMPANY = "empresa";
    private final String RESPONSE_KIOSK_MODE = "modo_quiosco";
    private final String RESPONSE_NUM_DRAFTS = "numero_formularios_borrador";
    private final String RESPONSE_EXPIRATION_DRAFTS = "numero_horas_borrador";
    private final String RESPONSE_NUM_SIGN_PENDING = "numero_formularios_pendientes_firma";
    private final String RESPONSE_EXPIRATION_SIGN_PENDING = "numero_horas_pendientes_firma";
    private final String RESPONSE_NUM_SENT = "numero_formularios_enviados";
    private final String RESPONSE_EXPIRATION_SENT = "numero_horas_enviados";

    private boolean DEFAULT_KIOSKE_MODE = false;
    /**
     * -1 is the fallback for every count and hour limit the server omits. These are instance
     * fields, initialized before any constructor body runs, so the SOAP constructor can read them.
     */
    private int DEFAULT_NUMBER = -1;
    private int DEFAULT_HOURS = -1;

    /**
     * Modo kiosco de la empresa.
     */
    private boolean kioskMode;

    /**
     * Número de borradores permitidos de la empresa.
     */
    private int draftNumber;

    /**
     * Número de horas de los borradores de la empresa.
     */
    private int draftExpiration;

    /**
     * Número de formularios pendientes de firmar de la empresa.
     */
    private int signPendingNumber;

    /**
     * Número de horas de los formularios pendientes de firmar de la empresa.
     */
    private int signPendingExpiration;

    /**
     * Número de formularios enviados de la empresa.
     */
    private int sentNumber;

    /**
     * Número de horas de la copia de los formularios enviados de la empresa.
     */
    private int sentExpiration;

    /**
     * Constructor por defecto.
     */
    public CompanyProperties() {
        // These values match DEFAULT_KIOSKE_MODE, DEFAULT_NUMBER and DEFAULT_HOURS. An object
        // built without a response therefore equals one whose response carried no limits.
        this.kioskMode = false;
        this.draftNumber = -1;
        this.draftExpiration = -1;
        this.signPendingNumber = -1;
        this.signPendingExpiration = -1;
        this.sentNumber = -1;
        this.sentExpiration = -1;
    }

    /**
     * Constructor por parámetro obteniendo información de una respuesta Soap.
     */
    public CompanyProperties(SoapObject soapProperties) {
        // All settings sit under the nested "empresa" object, not at the top level of the
        // response. The cast throws ClassCastException if that property is not a SoapObject.
        SoapObject company = (SoapObject) soapProperties.getProperty(RESPONSE_COMPANY);
        // Kiosk mode is read with no explicit default, unlike the numeric settings below.
        this.kioskMode = SoapValueParser.getBooleanProperty(company, RESPONSE_KIOSK_MODE);
        // Counts fall back to DEFAULT_NUMBER and hour limits to DEFAULT_HOURS. Keep each pairing
        // if the two defaults ever differ.
        this.draftNumber = SoapValueParser.getIntPropertyOrDefault(company, RESPONSE_NUM_DRAFTS, DEFAULT_NUMBER);
        this.draftExpiration = SoapValueParser.getIntPropertyOrDefault(company, RESPONSE_EXPIRATION_DRAFTS, DEFAULT_HOURS);
        this.signPendingNumber = SoapValueParser.getIntPropertyOrDefault(company, RESPONSE_NUM_SIGN_PENDING, DEFAULT_NUMBER);
        this.signPendingExpiration = SoapValueParser.getIntPropertyOrDefault(company, RESPONSE_EXPIRATION_SIGN_PENDING, DEFAULT_HOURS);
        this.sentNumber = SoapValueParser.getIntPropertyOrDefault(company, RESPONSE_NUM_SENT, DEFAULT_NUMBER);
        this.sentExpiration = SoapValueParser.getIntPropertyOrDefault(company, RESPONSE_EXPIRATION_SENT, DEFAULT_HOURS);
    }

    /**
     * Constructor por parámetro.
     *
     * @param kioskMode         Modo kiosco.
     * @param draftNumber       Número de borradores.
     * @param draftExpiration   Número de horas de expiración de los borradores.
     * @param signPendingNumber Número de formularios pendientes de firmar.
     * @param signPendingExpiration Número de horas de expiración de los formularios pendientes de firmar.
     * @param sentNumber        Número de formularios enviados.
     * @param sentExpiration    Número de horas de la copia de los formularios enviados.
     */
    public CompanyProperties(boolean kioskMode, int draftNumber, int draftExpiration, int signPendingNumber, int signPendingExpiration, int sentNumber, int sentExpiration) {
        // Values are stored as given, with no range check; negative numbers pass through
        // unchanged.
        this.kioskMode = kioskMode;
        this.draftNumber = draftNumber;
        this.draftExpiration = draftExpiration;
        this.signPendingNumber = signPendingNumber;
        this.signPendingExpiration = signPendingExpiration;
        this.sentNumber = sentNumber;
        this.sentExpiration = sentExpiration;
    }

    /**
     * Devuelve el valor del número de horas de los borradores de la empresa.
     *
     * @return El valor del número de horas de los borradores de la empresa.
     */
    public int getDraftExpiration() {
        return draftExpiration;
    }

    /**
     * Devuelve el valor del número de borradores de la empresa.
     *
     * @return El valor del número de borradores de la empresa.
     */
    public int getDraftNumber() {
        return draftNumber;
    }

    /**
     * Devuelve el valor del número de horas de la copia de los formularios enviados.
     *
     * @return El valor del número de horas de la copia de los formularios enviados.
     */
    public int getSentExpiration() {
        return sentExpiration;
    }

    /**
     * Devuelve el valor del número de formularios enviados.
     *
     * @return El valor del número de formularios enviados.
     */
    public int getSentNumber() {
        return sentNumber;
    }

    /**
     * Devuelve el valor del número de horas de los formularios pendientes de firma.
     *
     * @return El valor del número de horas de los formularios pendientes de firma.
     */
    public int getSignPendingExpiration() {
        return signPendingExpiration;
    }

    /**
     * Devuelve el valor del número de formularios pendientes de firma.
     *
     * @return El valor del número de formularios pendientes de firma.
     */
    public int getSignPendingNumber() {
        return signPendingNumber;
    }

    /**
     * Devuelve el valor del modo kiosco de la empresa.
     *
     * @return El valor del modo kiosco de la empresa.
     */
    public boolean isKioskMode() {
        return kioskMode;
    }

    @Override
    public String toString() {
        // Lists every stored setting, so two instances with equal text have equal values.
        return "CompanyProperties{" +
                "kiosk=" + kioskMode +
                ", draftNumber=" + draftNumber +
                ", draftExpiration=" + draftExpiration +
                ", signPendingNumber=" + signPendingNumber +
                ", signPendingExpiration=" + signPendingExpiration +
                ", sentNumber=" + sentNumber +
                ", sentExpiration=" + sentExpiration +
                '}';
    }
}
