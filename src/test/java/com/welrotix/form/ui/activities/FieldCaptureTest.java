/*
 * Drives the form screen's capture cells through the screens they open, with the host answering
 * for the camera, pickers, scanner and GPS. setUp serves a template holding one cell of each kind,
 * signs in, saves a new form of it and waits until the section fragment is loaded. Each test
 * clicks a cell, opens the screen the form screen asked for with open(), acts on it, and returns
 * its result with answer(), or with pick() for the pickers. Assertions read the stored value by
 * field name; file values are names under FormController.basePath.
 */
package com.welrotix.form.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.draribex.qmbform.FormController;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SelectOption;
import com.draribex.qmbform.view.BaseFormCell;
import com.draribex.qmbform.view.FormCell;
import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.testing.StartHost;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import app.form.section.SectionDetailFragment;
import app.util.BitmapUtils;
import camera.CameraFeed;
import formserver.FormServer;
import geocoder.GeocodeServer;
import location.GeocodeTask;

/**
 * The photo, gallery, attachment, viewer, drawing, photo-and-drawing, barcode and GPS cells of the form screen, each
 * through the screen it starts; the host plays the camera, the gallery, the document picker and the GPS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FieldCaptureTest.HostCamera.class)
public class FieldCaptureTest {
    /**
     * A template of the stand-in server with one cell of each kind (the attachment takes 2 KB at most) and a choice
     * whose values hold an empty one and an OFF one beyond the two it accepts.
     */
    private static final String TEMPLATE = "<plantilla empresa=\"DEMO\"><id>40</id><nombre>Site</nombre><fecha>2026-01-11T09:00:00</fecha>"
            + "<activo>true</activo><idOrigen>40</idOrigen><version>1</version><secciones><seccion><idSeccion>400</idSeccion>"
            + "<idPlantilla>40</idPlantilla><nombreSeccion>Site</nombreSeccion><campos>"
            + field("foto", 102, "") + field("galeria", 101, "") + field("dibujo", 113, "") + field("adjunto", 117, "<rangoMaximo>2048</rangoMaximo>")
            + field("gps", 103, "") + field("codigo", 115, "") + field("plano", 116, "")
            + "<campo><nombre>respuesta</nombre><descripcion>respuesta</descripcion><tipo>3</tipo><esVisible>true</esVisible><valores><string/>"
            + "<string>Si</string><string>No</string><string>Off</string></valores><numeroElementos>2</numeroElementos></campo>"
            + "</campos></seccion></secciones><pasoApps/><Condicionales/><marcaAgua/><mostrarPantallaNombreFichero>false</mostrarPantallaNombreFichero>"
            + "<esOnline>false</esOnline></plantilla>";

    /**
     * A field element with tipo 4, the given tipoTexto, and extra placed after esVisible.
     */
    private static String field(String name, int textType, String extra) {
        return "<campo><nombre>" + name + "</nombre><descripcion>" + name + "</descripcion><tipo>4</tipo><tipoTexto>" + textType
                + "</tipoTexto><esVisible>true</esVisible>" + extra + "</campo>";
    }

    /** The host's camera: the picture it takes is the JPEG handed in. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static, since the shadow class has no other way in; takePhoto and photoToDrawOn set it
         * before the shutter is pressed.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with a null camera; the shutter and raw callbacks
            // are not.
            jpeg.onPictureTaken(picture, null);
        }
    }

    private FormServer server;
    private Application app;
    private FormDetailActivity screen;
    private SectionDetailFragment section;
    private String formId;

    @Before
    public void setUp() throws Exception {
        // The template is added before the closing store tag, beside everything the default store
        // already holds.
        server = StartHost.serveStore(0, store -> store.replace("</store>", TEMPLATE + "</store>"));
        app = StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/");
        // The device reports GPS hardware, which the GPS test needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        StartHost.signIn(StartHost.startLauncher(app), "DEMO", "ana", "secret");
        // A new form of the template, as the template list makes it.
        Form form = new Form(40, "Site", false);
        // The id is kept because the attachment's stored name contains it.
        formId = form.getId();
        FormTable.saveForm(DatabaseManager.getInstance().getDatabase(), form);
        // visible() attaches the window, so the cells are laid out and can be clicked.
        screen = Robolectric.buildActivity(FormDetailActivity.class, new Intent(app, FormDetailActivity.class).putExtra("formId", form.getId())).setup().visible().get();
        // Fragments lay out their sections after delays, so the wait moves the looper clock until
        // a section reports loaded.
        section = waitFor(() -> {
            for (Object fragment : screen.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SectionDetailFragment && ((SectionDetailFragment) fragment).isLoaded()) return (SectionDetailFragment) fragment;
            }
            return null;
        });
    }

    @After
    public void tearDown() {
        // Each test starts its own server on a free port, so each one is stopped here.
        server.stop();
    }

    @Test
    public void photoTakenLandsInTheFieldsFile() throws Exception {
        String path = takePhoto();

        // The field stores only the file name; takePhoto adds basePath to it.
        assertEquals(new File(path).getName(), value("foto"));
        assertTrue(BitmapUtils.isValidImage(path));
        assertEquals(View.VISIBLE, cell("foto").findViewById(R.id.imagePreview).getVisibility());
    }

    @Test
    public void viewerDeleteClearsThePhoto() throws Exception {
        String path = takePhoto();
        // Clicking the preview opens the viewer.
        cell("foto").findViewById(R.id.imagePreview).performClick();
        ImageViewActivity viewer = open(ImageViewActivity.class);
        viewer.findViewById(R.id.button_delete).performClick();
        // The viewer's result has to reach the form screen before the field changes.
        answer(viewer);

        assertNull(screen.getFieldValue("foto"));
        // Deleting from the viewer removes the file as well as the value.
        assertFalse(new File(path).exists());
    }

    @Test
    public void galleryImageIsCopiedIntoTheFormsFiles() throws Exception {
        // The picked file lies in the cache directory, outside the form's files.
        File picked = write("beach.jpg", jpeg());
        cell("galeria").findViewById(R.id.btnSelect).performClick();
        pick(Intent.ACTION_GET_CONTENT, picked);

        File copy = new File(FormController.basePath + value("galeria"));
        // A different file with the same bytes: the image was copied, not linked.
        assertNotEquals(picked, copy);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void attachmentIsCopiedUnderTheFieldsName() throws Exception {
        // 1500 bytes, within the field's 2048-byte limit.
        File picked = write("report.pdf", new byte[1500]);
        cell("adjunto").findViewById(R.id.select_btn).performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, picked);

        // The stored name is the picked name, an underscore, the form id, --1 and the extension;
        // for a form id f that is report_f--1.pdf.
        assertEquals("report_" + formId + "--1.pdf", value("adjunto"));
        assertEquals(1500, new File(FormController.basePath + value("adjunto")).length());
        assertEquals("report_" + formId + "--1.pdf", ((TextView) cell("adjunto").findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void attachmentOverTheFieldsLimitIsRefused() throws Exception {
        // One byte over the 2048-byte limit.
        File picked = write("big.pdf", new byte[2049]);
        cell("adjunto").findViewById(R.id.select_btn).performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, picked);

        assertNull(screen.getFieldValue("adjunto"));
        // The refusal message is formatted with the limit as a double.
        assertEquals(app.getString(R.string.error_attachment_size, 2048.0),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void drawingIsSavedAndShown() throws Exception {
        String path = draw();

        assertEquals(new File(path).getName(), value("dibujo"));
        assertTrue(BitmapUtils.isValidImage(path));
        assertEquals(View.VISIBLE, cell("dibujo").findViewById(R.id.file_preview).getVisibility());
    }

    @Test
    public void scannedCodeFillsTheBarcodeCell() throws Exception {
        // Clicking the code cell's text opens the scanner.
        cell("codigo").findViewById(R.id.editTextId).performClick();
        BarcodeActivity scanner = open(BarcodeActivity.class);
        // The code is handed to the camera feed; idling lets the scanner accept it and finish.
        CameraFeed.handInCode("8412345678905");
        shadowOf(Looper.getMainLooper()).idle();
        answer(scanner);

        assertEquals("8412345678905", value("codigo"));
        assertEquals("8412345678905", ((EditText) cell("codigo").findViewById(R.id.editTextId)).getText().toString());
    }

    @Test
    public void screensWithoutTheirFormIdOrFieldCloseCancelled() {
        // A form id and template 40 are valid here, but no field is named none.
        Intent unknownField = new Intent().putExtra("formId", formId).putExtra("templateId", 40L).putExtra("fieldName", "none");
        for (Class<? extends Activity> type : Arrays.asList(DrawActivity.class, DrawingActivity.class, DrawActivity_old.class)) {
            // create() runs only onCreate, so isFinishing shows that onCreate itself closed the
            // screen.
            assertTrue(create(type, unknownField).isFinishing());
        }
        for (Class<? extends Activity> type : Arrays.asList(CameraActivity.class, DrawActivity.class, DrawingActivity.class)) {
            // With no extras at all, the camera and drawing screens close too.
            assertTrue(create(type, new Intent()).isFinishing());
        }
        // the scanner and the viewer stay open
        assertFalse(create(BarcodeActivity.class, new Intent()).isFinishing());
        assertFalse(create(ImageViewActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void choiceLeavesOutItsOffValue() {
        StringBuilder options = new StringBuilder();
        RowDescriptor<?> row = ((FormCell) cell("respuesta")).getRowDescriptor();
        for (SelectOption option : row.getOptions()) options.append(option.getValue()).append(' ');
        // Of the four values only Si and No become options; the empty value and Off are left out,
        // and each option is followed by a space.
        assertEquals("Si No ", options.toString());
    }

    @Test
    public void gpsCellGetsThePositionAndItsAddress() throws Exception {
        GeocodeServer geocoder = GeocodeServer.start(0, new File(GeocodeServer.DEFAULT_PLACES));
        try {
            // The app's geocoder setting points at the local GeocodeServer.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GeocodeTask.GEOCODE_URL_SETTING, geocoder.getUrl()).commit();
            // The process comes to the foreground with the GPS on: the app starts its tracker.
            BaseApplication.gpsTracker = null;
            ((BaseApplication) app).onStart(ProcessLifecycleOwner.get());
            tapGpsCell();
            // The first tap, before any fix, stores nothing and shows the GPS error.
            assertNull(screen.getFieldValue("gps"));
            assertEquals(app.getString(R.string.label_gps_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.4168);
            fix.setLongitude(-3.7038);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // After the fix, the tap stores the geocoded address, then " #", then latitude and
            // longitude separated by a space.
            tapGpsCell();
        } finally {
            // The geocoder is stopped even when an assertion above fails.
            geocoder.stop();
        }

        assertEquals("Puerta del Sol, 28013 Madrid, España #40.4168 -3.7038", value("gps"));
    }

    @Test
    public void reopenedDrawingStartsFromTheStoredOneAndSavedBlankClearsTheField() throws Exception {
        draw();
        cell("dibujo").findViewById(R.id.draw_button).performClick();
        DrawActivity drawing = open(DrawActivity.class);
        // Saved without a new stroke, the reopened drawing must still be a valid image.
        drawing.findViewById(R.id.button_save).performClick();
        answer(drawing);
        String kept = FormController.basePath + value("dibujo");
        assertTrue(BitmapUtils.isValidImage(kept));

        cell("dibujo").findViewById(R.id.draw_button).performClick();
        drawing = open(DrawActivity.class);
        // Cleaning and then saving counts as a blank drawing: the field is cleared and its file
        // deleted.
        drawing.findViewById(R.id.button_clean).performClick();
        drawing.findViewById(R.id.button_save).performClick();
        answer(drawing);
        assertNull(screen.getFieldValue("dibujo"));
        assertFalse(new File(kept).exists());
    }

    @Test
    public void drawingOfTheViewsShapeButNotItsSizeOpensAgain() throws Exception {
        draw();
        // Turned, the drawing is stored at the landscape view's shape, not at its size.
        RuntimeEnvironment.setQualifiers("+land");
        // The first drawing after turning reopens the portrait drawing, and the next one must
        // still give a valid image.
        draw();
        assertTrue(BitmapUtils.isValidImage(draw()));
    }

    @Test
    public void drawingOverAPhotoKeepsBoth() throws Exception {
        String photo = photoToDrawOn();
        assertTrue(BitmapUtils.isValidImage(photo));

        cell("plano").findViewById(R.id.btnDraw).performClick();
        // The drawing screen is given the photo as its background path.
        assertEquals(photo, shadowOf(screen).peekNextStartedActivityForResult().intent.getStringExtra("backgroundPath"));
        String drawing = draw(open(DrawActivity.class), "plano");

        assertTrue(BitmapUtils.isValidImage(drawing));
        // Saving the drawing leaves the photo file in place.
        assertTrue(new File(photo).exists());
    }

    @Test
    public void shownAgainTheCellsKeepTheirNewFiles() throws Exception {
        cell("adjunto").findViewById(R.id.select_btn).performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, write("report.pdf", new byte[1500]));
        String attached = FormController.basePath + value("adjunto");
        String photo = photoToDrawOn();
        // As the form screen does when a condition shows the fields.
        section.validateField("adjunto");
        section.validateField("plano");

        assertTrue(new File(attached).exists());
        assertTrue(new File(photo).exists());
    }

    private void tapGpsCell() {
        cell("gps").findViewById(R.id.valueEdit).performClick();
        // Moves the clock three seconds so delayed work after the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Takes a photo from the photo cell; the host's camera sees a small JPEG. Returns the file's path. */
    private String takePhoto() {
        HostCamera.picture = jpeg();
        cell("foto").findViewById(R.id.photoButton).performClick();
        CameraActivity camera = open(CameraActivity.class);
        // The shutter reaches HostCamera.takePicture, which hands back the picture set above.
        camera.findViewById(R.id.button_photo).performClick();
        answer(camera);
        return FormController.basePath + value("foto");
    }

    /** Takes the photo to draw on from the photo-and-drawing cell. Returns the file's path. */
    private String photoToDrawOn() {
        HostCamera.picture = jpeg();
        cell("plano").findViewById(R.id.btnPhoto).performClick();
        CameraActivity camera = open(CameraActivity.class);
        camera.findViewById(R.id.button_photo).performClick();
        answer(camera);
        // The photo's name is the cell's alternate value, not its value.
        return FormController.basePath + screen.getAltValue("plano");
    }

    /** Draws a stroke from the drawing cell and saves it. Returns the file's path. */
    private String draw() {
        cell("dibujo").findViewById(R.id.draw_button).performClick();
        return draw(open(DrawActivity.class), "dibujo");
    }

    private String draw(DrawActivity drawing, String fieldName) {
        View canvas = drawing.findViewById(R.id.draw_view);
        long now = SystemClock.uptimeMillis();
        // One stroke from (10, 10) to (60, 40), with all three events at the same time.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
        drawing.findViewById(R.id.button_save).performClick();
        answer(drawing);
        return FormController.basePath + value(fieldName);
    }

    /** Plays the gallery or the document picker that the cell asked for: the user picks the file. */
    private void pick(String action, File picked) {
        // Takes the request off the list, so a later pick or answer sees the next one.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Answers as the picker would: RESULT_OK and the file's URI as data.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File write(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private Object value(String fieldName) {
        // Throws when the field has no value; tests that expect none call getFieldValue directly.
        return screen.getFieldValue(fieldName).getValue();
    }

    private BaseFormCell cell(String fieldName) {
        return section.getFormController().getCell(fieldName).getCell();
    }

    /** The screen the form screen started for a result, opened with its intent. */
    private <T extends Activity> T open(Class<T> type) {
        // Only peeks at the request, so answer() can later take the same request to route the
        // result.
        Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Activity create(Class<? extends Activity> type, Intent extras) {
        // The intent copies the extras and targets the class, so only onCreate decides.
        return Robolectric.buildActivity(type, new Intent(extras).setClass(app, type)).create().get();
    }

    /** Hands the finished screen's result back to the form screen. */
    private void answer(Activity finished) {
        // The screen must already have finished, or it would have no result to hand back.
        assertTrue(finished.isFinishing());
        // The request that open() peeked is now taken, and the finished screen's code and data are
        // delivered for it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] jpeg() {
        // An 8 by 8 bitmap of one colour, small enough for the tests to decode quickly.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** As StartHost.waitFor, but moving the clock on: the sections are laid out after delays. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Each round moves the looper clock by 100 ms; 200 rounds give 20 seconds of clock and
            // at least 10 seconds of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
