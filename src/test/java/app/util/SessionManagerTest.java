/*
 * Checks that SessionManager persists a sign-in and that a new instance reads it back after
 * reload(). signIn builds the user and the company properties from one SoapObject reply and passes
 * them to saveSession with the login info. The tests show that an update without user or company
 * keeps the stored ones. Signing in again to the same company returns false and keeps the
 * templates date, while a different company returns true and resets the date to 0.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.User;
import com.welrotix.form.testing.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = AppData.joinSession();
    }

    /** The comprobarUsuario reply of a user of company "Acme" with a limit of 20 drafts. */
    private static SoapObject loginReply(String userId) {
        // Every value is a string, as in a server reply; numero_formularios_borrador becomes
        // getDraftNumber 20.
        SoapObject company = new SoapObject("", "empresa").addProperty("Color", "#336699")
                .addProperty("nombre", "Acme").addProperty("numero_formularios_borrador", "20");
        return new SoapObject("", "r").addProperty("id", userId).addProperty("nombre", "Ana")
                .addProperty("activo", "true").addProperty("empresa", company);
    }

    private boolean signIn(SessionManager session, String company, String userId) {
        SoapObject reply = loginReply(userId);
        // The same reply feeds both User and CompanyProperties.
        return session.saveSession(new LoginInfo(company, "ana", "pw"), new User(reply, context), new CompanyProperties(reply));
    }

    @Test
    public void sessionIsSavedAndRestored() {
        SessionManager session = new SessionManager(context);
        assertTrue(signIn(session, "acme", "7"));
        session.updateTemplatesDate(new Date(5000));

        SessionManager restored = new SessionManager(context);
        // A new instance starts empty, and reload reads what the first instance stored.
        restored.reload();

        assertEquals("acme", restored.getLoginInfo().getLogin());
        assertEquals("7", restored.getUser().getId());
        assertEquals("Acme", restored.getUser().getCompany().getName());
        // The templates date set after sign-in is persisted with the session.
        assertEquals(5000, restored.getLastTemplatesUpdate().getTime());
    }

    @Test
    public void anUpdateWithoutUserOrCompanyAfterARestartKeepsTheStoredOnes() {
        signIn(new SessionManager(context), "acme", "7");

        SessionManager restored = new SessionManager(context);
        restored.reload();
        // Null user and company are accepted here and fall back to the stored ones.
        restored.saveSession(new LoginInfo("acme", "ana", "pw"), null, null);

        assertEquals("7", restored.getUser().getId());
        // The topic is form_, then the login, an underscore and the user id.
        assertEquals("form_acme_7", restored.getUserTopic());
        assertEquals(20, restored.getCompanyProperties().getDraftNumber());
    }

    @Test
    public void signingInAgainKeepsTheSessionWhileAnotherCompanyWipesIt() {
        SessionManager session = new SessionManager(context);
        signIn(session, "acme", "7");
        session.updateTemplatesDate(new Date(5000));

        // Signing in again with the same company and user returns false and replaces nothing.
        assertFalse(signIn(session, "acme", "7"));
        assertEquals(5000, session.getLastTemplatesUpdate().getTime());

        // A different company returns true and clears the session data, including the templates
        // date.
        assertTrue(signIn(session, "globex", "8"));
        assertEquals(0, session.getLastTemplatesUpdate().getTime());
        assertEquals("8", session.getUser().getId());
    }
}
