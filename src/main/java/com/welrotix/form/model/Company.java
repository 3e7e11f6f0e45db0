package com.welrotix.form.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.welrotix.form.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import app.util.SoapValueParser;

/**
 * Representa una empresa.
 */
public class Company implements Serializable {

    /**
     * Constante que contiene un log tag para generar mensajes de error.
     */
    private static final String TAG = Company.class.getSimpleName();

    /**
     * Constantes que contiene el nombre de las key de las propiedades devueltas en la respuesta del servidor.
     */
    private final String RESPONSE_COLOR = "Color";
    private final String RESPONSE_NAME = "nombre";
    private final String RESPONSE_LOGO = "logo";
    private final String RESPONSE_PLANTILLAS = "plantillas";

    /**
     * Color de la empresa.
     */
    private int color;

    /**
     * Nombre de la empresa.
     */
    private String name;

    /**
     * Logo de la empresa.
     */
    private String logo;

    /**
     * Constructor por parámetro.
     *
     * @param color the color with the company.
     * @param name  the name corresponding the company.
     * @param logo  the logo corresponding the company.
     */
    public Company(int color, String name, String logo) {
        this.color = color;
        this.name = name;
        this.logo = logo;
    }

    /**
     * Constructor por defecto.
     */
    public Company(Context context) {
        this.color = ContextCompat.getColor(context, R.color.company_color);
        this.logo = getDefaultLogo(context);
        this.name = "Empresa";
    }

    /**
     * Constructor por parámetro que permite crear el objeto a partir de una respuesta soap.
     *
     * @param soapCompany Respuesta Soap.
     */
    public Company(SoapObject soapCompany, Context context) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
        // color aborts construction; only the logo has a fallback.
        color = Color.parseColor(SoapValueParser.getStringProperty(soapCompany, RESPONSE_COLOR));
        name = SoapValueParser.getStringProperty(soapCompany, RESPONSE_NAME);
        logo = SoapValueParser.getStringProperty(soapCompany, RESPONSE_LOGO);
        // A missing or empty logo falls back to the bundled image, so getBitmapLogo always has
        // data to decode.
        if(logo == null || logo.equals("")) {
            logo = getDefaultLogo(context);
        }
    }

    /**
     * Obtains the default logo from the app resources, as base 64 String.
     *
     * @return The base 64 logo String.
     */
    private String getDefaultLogo(Context context) {
        // The bundled drawable is re-encoded as Base64 PNG so the default logo has the same form
        // as a server logo. PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Devuelve el logo como mapa de bits.
     *
     * @return El logo en formato mapa de bits o nulo si no lo encuentra o no tiene uno válido.
     */
    public Bitmap getBitmapLogo() {
        Bitmap bitmap = null;
        try {
            // Bad Base64 throws and undecodable bytes give a null bitmap. Both cases end in a null
            // return with nothing logged.
            byte[] bytesArray = Base64.decode(logo, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytesArray, 0, bytesArray.length);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Devuelve el color de la empresa.
     *
     * @return El color de la empresa.
     */
    public int getColor() {
        return color;
    }

    /**
     * Obtiene el logo en formato base 64 String.
     *
     * @return El logo en formato String.
     */
    public String getLogo() {
        return logo;
    }

    /**
     * Devuelve el nombre de la empresa.
     *
     * @return El nombre de la empresa.
     */
    public String getName() {
        // Same placeholder the context constructor uses, so a server without a name still shows
        // something.
        if (name == null || name.equals("")) {
            return "Empresa";
        }
        return name;
    }

    @Override
    public String toString() {
        // The logo is left out; it is a Base64 image string.
        return "Company{" +
                "color=" + color +
                ", name='" + name + '\'' +
                '}';
    }
}
