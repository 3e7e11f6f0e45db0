/*
 * Holds a user profile with its company and a Base64 photo, built as an empty placeholder, from
 * explicit values, or from a SOAP response. Both Context-taking constructors fall back to a
 * bundled drawable for the photo, encoded the same way getBitmapPhoto decodes it. generateInfoFile
 * writes a small text file about the company, user, device and session into the company directory.
 */
package com.welrotix.form.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welrotix.form.R;
import com.welrotix.utilities.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import app.util.FormStorage;
import app.util.SoapValueParser;
import app.util.FormLauncher;

public class User implements Serializable {

    /**
     * Builds the placeholder that isDefaultUser recognizes: id DEFAULT_ID, empty strings,
     * inactive, a company built from the context, and the default photo.
     */
    public User(Context context) {
        this.id = DEFAULT_ID;
        this.name = "";
        this.surname = "";
        this.profile = "";
        this.email = "";
        this.phone = "";
        this.active = false;
        this.company = new Company(context);
        this.photo = getDefaultPhoto(context);
    }

    public User(String id, String name, String surname, String profile, String email, String phone, boolean active, Company company, String image) {
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.profile = profile;
        this.email = email;
        this.phone = phone;
        this.active = active;
        this.company = company;
        this.photo = image;
    }

    /**
     * Reads the profile from SOAP and passes the nested company object to Company for its own
     * parsing; an empty photo string is replaced by the default image.
     */
    public User(SoapObject data, Context context) {
        this.id = SoapValueParser.getStringProperty(data, RESPONSE_ID);
        this.name = SoapValueParser.getStringProperty(data, RESPONSE_NAME);
        this.surname = SoapValueParser.getStringProperty(data, RESPONSE_SURNAME);
        this.phone = SoapValueParser.getStringProperty(data, RESPONSE_PHONE);
        this.profile = SoapValueParser.getStringProperty(data, RESPONSE_PROFILE);
        this.email = SoapValueParser.getStringProperty(data, RESPONSE_EMAIL);
        // Boolean.valueOf gives true only for the text true in any letter case.
        this.active = Boolean.valueOf(SoapValueParser.getStringProperty(data, RESPONSE_ACTIVE));
        this.company = new Company((SoapObject) data.getProperty(RESPONSE_COMPANY), context);
        String soapData = SoapValueParser.getStringProperty(data, RESPONSE_PHOTO);
        this.photo = soapData.equals("")? getDefaultPhoto(context) : soapData;
    }

    /**
     * Encodes the bundled drawable as PNG and then as Base64 with DEFAULT flags, the same flags
     * getBitmapPhoto decodes with.
     */
    private String getDefaultPhoto(Context context) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user);
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Overwrites, rather than appends to, the device info file in the company directory. It writes
     * six labelled lines: company name, full name, device name, OS version, a fixed app version
     * and the current session key. Any failure, including a missing directory, is swallowed
     * without a report.
     */
    public void generateInfoFile(Context context) {
        try {

            String infoFilePath = FormStorage.Companion.getCompanyDir();
            File infoFile = new File(infoFilePath, FormStorage.deviceInfoFileName);
            FileWriter writer = new FileWriter(infoFile, false);
            String companyName = getCompany().getName();
            String user = getFullName();

            writer.append("Empresa: " + companyName + "\n"
                    + "Usuario: " + user+ "\n"
                    + "Dispositivo: " + SystemUtils.Companion.getDeviceName(context) + "\n"
                    + "Version S.O: "+SystemUtils.Companion.getAndroidVersion()+"\n"
                    + "Version App: 2.6.14\n"
                    + "Id: "+ FormLauncher.currentSessionKey());

            writer.flush();
            writer.close();
        } catch (Exception e) {
            //EMPTY
        }
    }

    /**
     * Returns null when the photo text is not valid Base64 or does not decode to an image.
     */
    public Bitmap getBitmapPhoto() {
        Bitmap bitmap = null;
        try {
            byte[] decodedString = Base64.decode(this.photo, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            //EMPTY
        }
        return bitmap;
    }

    public Company getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Joins name and surname with one space only when both are non-empty. For example, name X with
     * an empty surname gives X, and both empty give an empty string.
     */
    public String getFullName() {

        String fullname = "";

        if (!this.name.equals("")) {
            fullname = this.name;
        }

        if (!this.surname.equals("")) {
            if (!fullname.equals("")) {
                fullname += " ";
            }
            fullname += this.surname;
        }

        return fullname;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public String getProfile() {
        return profile;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Compares ids only, so two objects with different details but the same id count as equal
     * here.
     */
    public boolean idEquals(User user) {
        return id.equals(user.getId());
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True for the placeholder from the Context-only constructor and for any user whose id is
     * DEFAULT_ID.
     */
    public boolean isDefaultUser() {
        return this.id.equals(DEFAULT_ID);
    }

    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }

    /**
     * Leaves out the photo, which can be a long Base64 string.
     */
    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", profile='" + profile + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", active=" + active +
                ", company=" + company +
                '}';
    }

    /**
     * Property names read by the SOAP constructor.
     */
    private final String RESPONSE_ID = "id"; //$NON-NLS-1$
    private final String RESPONSE_NAME = "nombre"; //$NON-NLS-1$
    private final String RESPONSE_SURNAME = "apellidos"; //$NON-NLS-1$
    private final String RESPONSE_PROFILE = "perfil"; //$NON-NLS-1$
    private final String RESPONSE_EMAIL = "email"; //$NON-NLS-1$
    private final String RESPONSE_PHONE = "telefono"; //$NON-NLS-1$
    private final String RESPONSE_ACTIVE = "activo"; //$NON-NLS-1$
    private final String RESPONSE_COMPANY = "empresa"; //$NON-NLS-1$
    private final String RESPONSE_PHOTO = "foto"; //$NON-NLS-1$

    /**
     * Id that marks the placeholder user; isDefaultUser compares against it.
     */
    public static final String DEFAULT_ID = "-1"; //$NON-NLS-1$
    private String id;
    private String name;
    private String surname;
    private String profile;
    private String email;
    private String phone;
    private boolean active;
    private Company company;
    /**
     * Base64 image text; getBitmapPhoto returns null when it cannot be decoded.
     */
    private String photo;
}
