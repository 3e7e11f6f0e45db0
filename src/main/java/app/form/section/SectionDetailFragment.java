/*
 * Shows one section of a stored form as an editable form inside FormDetailActivity. On first view
 * creation it reads the form id and section position from the arguments and loads the form,
 * template and section from the activity's database. After the loading layout is first laid out,
 * it builds a FormManager of styled rows from the section's field groups and hands it to a
 * FormController that renders into the form container. As FormHost and FormFragmentListener it
 * receives cell events: file cells launch camera, gallery, document, drawing or viewer activities,
 * with the requesting cell kept in currentCell and currentFieldName so that the result can be
 * routed back and checked. Field values, alt values and the committed and edited file maps live in
 * detailActivity and are read and written from here.
 */
package app.form.section;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import vision.BarcodeParcel;

import com.draribex.qmbform.descriptor.Value;
import com.draribex.qmbform.view.BaseFileFormView;
import com.draribex.qmbform.view.ButtonCell;
import com.draribex.qmbform.view.BaseFormCell;
import com.draribex.qmbform.view.LocationFieldView;
import com.draribex.qmbform.view.BarcodeCell;
import com.draribex.qmbform.view.FormCell;
import com.draribex.qmbform.view.CalculatedCellView;
import com.welrotix.form.R;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.FieldGroup;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Section;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.activities.BarcodeActivity;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.activities.CameraActivity;
import com.welrotix.form.ui.activities.DrawActivity;
import com.welrotix.form.ui.activities.FormDetailActivity;
import com.welrotix.form.ui.activities.ImageViewActivity;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.FileUtils;
import com.welrotix.utilities.SystemUtils;

import com.draribex.qmbform.FormController;
import com.draribex.qmbform.FormFragmentListener;

import databinding.FragmentSectionDetailBinding;

import com.draribex.qmbform.CellEvent;
import com.draribex.qmbform.FormHost;
import com.draribex.qmbform.descriptor.FormLine;
import com.draribex.qmbform.descriptor.FormManager;
import com.draribex.qmbform.descriptor.FormSection;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SelectOption;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import location.LocationTracker;

import app.repository.PhotoTable;
import app.repository.TemplateTable;

import app.util.FormStorage;
import app.util.ImageUtils;
import app.util.StringUtils;

import app.validation.DecimalValidator;
import app.validation.EmailValidator;
import app.validation.IdentityNumberValidator;
import app.validation.LetterPrefixIdValidator;
import app.validation.MaxLengthValidator;
import app.validation.MobilePhoneValidator;
import app.validation.NieValidator;
import app.validation.NifValidator;
import app.validation.PhoneNumberValidator;
import app.validation.PostalCodeValidator;
import app.validation.FilePathValidator;
import app.validation.RangeValidator;
import app.validation.RegexValidator;
import app.validation.SpanishIbanValidator;

/**
 * Fragment for one template section: it builds the form rows, hosts the form controller and routes
 * picker and activity results back to the cell that asked for them.
 */
public class SectionDetailFragment extends Fragment implements FormHost, FormFragmentListener {

    private static final String TAG = SectionDetailFragment.class.getSimpleName();
    /**
     * Context saved in onAttach; resources, colours, validators and pickers use it, so it is set
     * before onCreateView runs.
     */
    Context context;
    /**
     * Inflated once in onCreateView; a later onCreateView call returns the same root and skips
     * reloading.
     */
    FragmentSectionDetailBinding binding;
    /**
     * Database taken from the host activity in loadArguments and used for the form, template and
     * file lookups.
     */
    SQLiteDatabase database;
    /**
     * Host activity cast in loadArguments; it owns the field values, alt values and the committed
     * and edited file maps this fragment updates.
     */
    FormDetailActivity detailActivity;
    private Form form;
    private Template template;
    /**
     * Position of the section inside template.getSections(), not an identifier to look up.
     */
    private int sectionId;
    private Section section;
    /**
     * Rebuilt by setupFormStylesInternal on each render, then filled with sections by
     * buildFormFields.
     */
    private FormManager formManager;
    private boolean active = true;
    /**
     * Null until renderForm runs setupController, which is why validateField and refreshField
     * check it first.
     */
    private FormController formController;
    /**
     * Company colour read in onCreateView; it tints the spinner and feeds the controller and
     * lightColor.
     */
    private int primaryColor;
    /**
     * primaryColor at 80 percent alpha, used as the header background.
     */
    private int lightColor;
    /**
     * Cell that started the latest picker or external activity; result handlers cast it and check
     * it still carries currentFieldName before writing into it, and onActivityResult clears both
     * afterwards.
     */
    private FormCell currentCell;
    private String currentFieldName;

    private ActivityResultLauncher<String> galleryLauncher;
    /**
     * Registered in registerPickers; launched with an array of MIME types for the document picker.
     */
    private ActivityResultLauncher<String[]> fileLauncher;

    /**
     * Result of the document picker: checks the size against the field limit, then copies the
     * content into form storage under a name built from the form id, the field index and the file
     * name.
     */
    private void attachFile(Uri uri){
        try{
            // The cast runs first; any failure in this method, including a wrong cell type, ends
            // in the catch block with the generic attachment error.
            final BaseFileFormView fileFormView = (BaseFileFormView) currentCell;
            // The cell must still be the one recorded by onFileRequested for the same field, so a
            // result cannot land in a cell that has since been reused.
            if (currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                throw new Exception();
            }
            // Double.MIN_VALUE acts as "no limit set" for the field, so the default applies only
            // in that case.
            double maxFileSizeFromField = currentCell.getRowDescriptor().getField().getMaxSize();
            // The default is 4194304 bytes, which is 4 × 1024 × 1024.
            double maxFileSize = 4194304.0; // 4 MB por defecto
            if (maxFileSizeFromField != Double.MIN_VALUE) maxFileSize = maxFileSizeFromField;
            // With a field limit of 1048576 and a file of 2000000 bytes, the size check below
            // rejects the file and the message is formatted with 1048576.0.
            double selectedFileSize = FileUtils.Companion.getFileSize(context,uri);
            if (selectedFileSize > maxFileSize) {
                String errorMessage = getString(R.string.error_attachment_size,maxFileSize);
                detailActivity.showMessage(errorMessage);
                // Clearing the request here means no later result can write into this cell.
                currentCell = null;
                currentFieldName = null;
                return;
            }

            // Only the last path segment of the provider's display name is kept, so
            // "a/b/report.pdf" becomes "report.pdf"; an empty name, "." or ".." raises and is
            // reported as an attachment error.
            String originalFileName = lastPathSegment(FileUtils.Companion.getFileNameFromUri(context,uri));
            String formId = form.getId();
            int currentIndex = currentCell.getRowDescriptor().getField().getIndex();
            // The destination depends on the form id and the field index, so two fields of the
            // same form that get the same file name still get different files.
            File dstFile = FormStorage.Companion.buildFieldFile(formId,currentIndex,originalFileName);
            // copyStream returning false is treated like any other failure; on success the cell is
            // given the stored path.
            if(FileUtils.Companion.copyStream(context.getContentResolver().openInputStream(uri),dstFile)){
                String dstPath = dstFile.getPath();
                fileFormView.setFile(dstPath);
            }else throw new Exception();
        }catch(Exception e){
            SystemUtils.Companion.logWithThrowable("Attachment: ",e);
            detailActivity.showMessage(getString(R.string.error_attachment));
        }
    }

    /**
     * Reduces a name to the part after its last separator using File.getName(); null passes
     * straight through as null.
     */
    private static String lastPathSegment(String name) throws Exception {
        if (name == null) return null;
        String segment = new File(name).getName();
        // These names would point at no file or at a parent directory, so they are refused.
        if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
            throw new Exception("Invalid file name: " + name);
        }
        return segment;
    }

    private void loadArguments(Bundle arguments) {
        // Without arguments nothing is loaded and form, template and section stay null.
        if (arguments != null) {
            String formId = arguments.getString("formId");
            // Bundle.getInt gives 0 when the key is missing, which selects the first section.
            this.sectionId = arguments.getInt("sectionId");

            try {
                // Every step below is inside the try, and exceptions are caught and dropped, so a
                // step that fails leaves itself and all later fields at null.
                detailActivity = (FormDetailActivity) getActivity();
                database = detailActivity.getDatabase();
                form = FormTable.getForm(database, formId);
                template = TemplateTable.getTemplateById(database, form.getTemplateId());
                // The section is taken by list position from the template, using sectionId as the
                // index.
                section = template.getSections().get(sectionId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the controller for the current formManager and container; renderForm calls it only
     * after setupFormStyles has filled formManager.
     */
    private void setupController(){
        formController = new FormController(primaryColor, FormStorage.Companion.getBaseDir());
        formController.setup(formManager, binding.formContainer, context);
        formController.setActivity(detailActivity);
        // Registering this fragment as listener and host sends cell events (file requests,
        // selections, deletions) back to the callbacks below.
        formController.setFormFragmentListener(this);
        formController.setFormHost(this);
    }

    /**
     * Order matters: setupFormStylesInternal creates the FormManager that buildFormFields then
     * adds sections to.
     */
    private void setupFormStyles(){
        setupFormStylesInternal();
        buildFormFields();
    }

    /**
     * Turns each FieldGroup into a FormSection and each visible Field into a RowDescriptor grouped
     * in FormLines by line number; rows pick their kind and validator from the field type and text
     * type.
     */
    private void buildFormFields() {
        // editionModes maps field names to edit rights; a value of 0 disables the row further
        // down.
        ArrayList<FieldGroup> fieldGroups = section.getFieldGroups();
        HashMap<String,Integer> editionModes = form.getEditionModes();

        FormLine currentLine = null;
        FormSection currentSection = null;
        for (FieldGroup fieldGroup : fieldGroups) {
            // All sections get the same localized title; they are told apart by the group id used
            // as key.
            String sectionTitle = context.getString(R.string.label_section_name); //seccion
            currentSection = FormSection.create(Long.toString(fieldGroup.getId()), sectionTitle); //formsection
            currentSection.setMaxRepetitions(fieldGroup.getMaxRepetitions());
            formManager.addSection(currentSection);
            // Each group opens with line "Linea0", so fields with line number 0 or -1 land on it
            // without a new line being made.
            currentLine = FormLine.create("Linea" + 0, getString(R.string.label_delete_line)); //seleccion de delete
            currentSection.addLine(currentLine); //add linea
            // New lines are made only when a field's line number differs from the previous visible
            // field's, so -1, -1, 1, 1, 2 gives rows on Linea0, Linea0, Linea1, Linea1, Linea2,
            // while 0, 1, 0 adds a second line named Linea0 after Linea1.
            int lastLineNumber = 0;
            // Assigned only by the selector branches, and then used right away for that row.
            ArrayList<SelectOption> options = null;
            for (Field field : fieldGroup.getFields()) {
                String fieldId = field.getName();
                int type = field.getType();
                int textType = field.getTextType();

                String regExp = field.getRegularExpresion();

                RowDescriptor tempRow;
                String fieldLabel = field.getDescription();
                // An empty or missing description falls back to the field name as label.
                if (fieldLabel == null || fieldLabel.equals("")) fieldLabel = field.getName();

                //ELIMINAR EL NUMERO FINAL, REVISAR
                int lineNumber = field.getLineNumber();

                // Fields on numbered lines have their label passed through
                // StringUtils.stripTrailingNumber; fields with -1 keep the label unchanged.
                if (lineNumber != -1){
                    fieldLabel = StringUtils.stripTrailingNumber(fieldLabel);
                }
                // Current value and alternate value come from the activity's model for this field
                // id.
                Value<?> tempValue = detailActivity.getFieldValue(fieldId);
                String defaultValue = detailActivity.getAltValue(fieldId);
                boolean required = field.isMandatory();
                int maxLength = field.getMaxLength();
                // total_mo se convierte en campo calculado con formula fija
                if (fieldId.equals("total_mo")) {
                    regExp = "({{Campo[cantidad_mo.0]}}*{{Campo[precio_unitario_mo.0]}}*(1-{{Campo[descuento_mo.0]}}/100))+({{Campo[cantidad_mo.1]}}*{{Campo[precio_unitario_mo.1]}}*(1-{{Campo[descuento_mo.1]}}/100))";
                    type = Field.CALC;
                }
                // Placeholder only; every branch of the switch below assigns a new row.
                tempRow = new RowDescriptor();
                // The row kind string picks the cell view; TEXT_FIELD further branches on
                // textType.
                switch (type) {
                    case Field.SWITCH_FIELD:
                        tempRow = RowDescriptor.create(fieldId, "booleanCheck");
                        break;
                    case Field.RADIOGROUP_FIELD:
                        options = buildOptions(field);
                        tempRow = RowDescriptor.create(fieldId, "selectorRadioGroupInline");
                        tempRow.setOptions(options);
                        break;
                    case Field.TEXT_FIELD:
                        switch (textType) {
                            //tipos de texto
                            case Field.TEXT:
                                // A field pattern gives a regex validator; otherwise only the
                                // maximum length is checked.
                                if (regExp != null && !regExp.equals("")) { //hay un formato definido
                                    tempRow = RowDescriptor.create(fieldId, "text");
                                    tempRow.setValidator(new RegexValidator(maxLength, regExp));
                                } else {
                                    tempRow = RowDescriptor.create(fieldId, "text");
                                    tempRow.setValidator(new MaxLengthValidator(maxLength));
                                }
                                break;
                            //foto
                            case Field.PHOTO:
                                // Each file-backed type stores the persisted file as both
                                // committed and edited, so the select and delete handlers can
                                // later tell an unsaved replacement from the saved file.
                                com.welrotix.form.model.File currentPhoto = PhotoTable.findFile(database, form.getId(), fieldId);
                                detailActivity.putCommittedFile(fieldId,currentPhoto);
                                detailActivity.putEditedFile(fieldId,currentPhoto);
                                tempRow = RowDescriptor.create(fieldId, "photo");
                                tempRow.setValidator(new FilePathValidator(FormStorage.Companion.getBaseDir()));
                                break;
                            //galeria
                            case Field.IMAGE:
                                currentPhoto = PhotoTable.findFile(database, form.getId(), fieldId);
                                detailActivity.putCommittedFile(fieldId,currentPhoto);
                                detailActivity.putEditedFile(fieldId,currentPhoto);
                                tempRow = RowDescriptor.create(fieldId, "gallery");
                                tempRow.setValidator(new FilePathValidator(FormStorage.Companion.getBaseDir()));
                                break;
                            //dibujo
                            case Field.DRAW:
                                currentPhoto = PhotoTable.findFile(database, form.getId(), fieldId);
                                detailActivity.putCommittedFile(fieldId,currentPhoto);
                                detailActivity.putEditedFile(fieldId,currentPhoto);
                                tempRow = RowDescriptor.create(fieldId, "draw");
                                tempRow.setValidator(new FilePathValidator(FormStorage.Companion.getBaseDir()));
                                break;
                            //foto con dibujo
                            case Field.PHOTO_DRAW:
                                currentPhoto = PhotoTable.findFile(database, form.getId(), fieldId);
                                // Photo with drawing also tracks its background image under the
                                // field id with "@alt" appended, in the same two maps.
                                String altFieldId = fieldId+"@alt";
                                com.welrotix.form.model.File currentPhotoAlt = PhotoTable.findFile(database, form.getId(), altFieldId);
                                detailActivity.putCommittedFile(fieldId,currentPhoto);
                                detailActivity.putEditedFile(fieldId,currentPhoto);
                                detailActivity.putCommittedFile(altFieldId,currentPhotoAlt);
                                detailActivity.putEditedFile(altFieldId,currentPhotoAlt);
                                tempRow = RowDescriptor.create(fieldId, "photodraw");
                                tempRow.setValidator(new FilePathValidator(FormStorage.Companion.getBaseDir()));
                                break;
                            //adjunto
                            case Field.ATTACHMENT:
                                currentPhoto = PhotoTable.findFile(database, form.getId(), fieldId);
                                detailActivity.putCommittedFile(fieldId,currentPhoto);
                                detailActivity.putEditedFile(fieldId,currentPhoto);
                                tempRow = RowDescriptor.create(fieldId, "attachment");
                                tempRow.setValidator(new FilePathValidator(FormStorage.Companion.getBaseDir()));
                                break;
                            //campo numero
                            case Field.NUMBER:
                                tempRow = RowDescriptor.create(fieldId, "number");
                                tempRow.setValidator(new DecimalValidator(maxLength));
                                break;

                            //es un boton
                            case Field.BUTTON:
                                // Buttons, titles and labels are forced visible, so they are
                                // always placed on a line below.
                                field.setVisible(true);
                                tempRow = RowDescriptor.create(fieldId, "button");
                                break;
                            //es una etiqueta
                            case Field.TITLE:
                                field.setVisible(true);
                                tempRow = RowDescriptor.create(fieldId, "title");
                                break;
                            //es una etiqueta horizontal
                            case Field.LABEL:
                                field.setVisible(true);
                                tempRow = RowDescriptor.create(fieldId, "label");
                                break;
                            case Field.EMAIL:
                                tempRow = RowDescriptor.create(fieldId, "email");
                                tempRow.setValidator(new EmailValidator(maxLength));
                                break;
                            case Field.DATE:
                                tempRow = RowDescriptor.create(fieldId, "date");
                                break;
                            case Field.TIME:
                                tempRow = RowDescriptor.create(fieldId, "time");
                                break;
                            case Field.DATE_TIME:
                                tempRow = RowDescriptor.create(fieldId, "datetime");
                                break;
                            case Field.PHONE:
                                tempRow = RowDescriptor.create(fieldId, "phone");
                                tempRow.setValidator(new PhoneNumberValidator());
                                break;
                            case Field.INTERNATIONAL_PHONE:
                                // International numbers reuse the "phone" row and differ from
                                // PHONE only in their validator.
                                tempRow = RowDescriptor.create(fieldId, "phone");
                                tempRow.setValidator(new MobilePhoneValidator());
                                break;
                            case Field.POSTAL_CODE:
                                // Postal codes use the numeric row with their own validator rather
                                // than a text row.
                                tempRow = RowDescriptor.create(fieldId, "number");
                                tempRow.setValidator(new PostalCodeValidator());
                                break;
                            case Field.IBAN:
                                tempRow = RowDescriptor.create(fieldId, "iban");
                                tempRow.setValidator(new SpanishIbanValidator());
                                break;
                            case Field.CIF_NIF_NIE:
                                tempRow = RowDescriptor.create(fieldId, "text");
                                tempRow.setValidator(new IdentityNumberValidator());
                                break;
                            case Field.DNI:
                                tempRow = RowDescriptor.create(fieldId, "text");
                                tempRow.setValidator(new NifValidator());
                                break;
                            case Field.CIF:
                                tempRow = RowDescriptor.create(fieldId, "text");
                                tempRow.setValidator(new LetterPrefixIdValidator());
                                break;
                            case Field.NIE:
                                tempRow = RowDescriptor.create(fieldId, "text");
                                tempRow.setValidator(new NieValidator());
                                break;
                            case Field.PERCENTAGE:
                                tempRow = RowDescriptor.create(fieldId, "number");
                                tempRow.setValidator(new DecimalValidator(maxLength));
                                break;
                            case Field.GPS:
                                // With GPS off the value becomes the localized no-GPS text; the
                                // row is then disabled and the value pushed to the activity
                                // further down.
                                if (!BaseActivity.gpsEnabled) {
                                    tempValue = new Value<>(context.getString(R.string.value_no_gps));
                                }
                                tempRow = RowDescriptor.create(fieldId, "GPS");
                                break;
                            case Field.BARCODE:
                                tempRow = RowDescriptor.create(fieldId, "barcode");
                                break;
                            // Unknown text types fall back to a plain text row.
                            default:
                                tempRow = RowDescriptor.create(fieldId, "text");
                                break;
                        }
                        break;
                    case Field.CHECKBOX_FIELD:
                        // Single choice shows a spinner led by an empty option, so no value is
                        // picked at first; multiple choice shows a checklist without it.
                        if (!field.isMultipleSelection()) {
                            options = buildOptionsWithEmpty(field);
                            tempRow = RowDescriptor.create(fieldId, "selectorSpinnerInline");
                        } else {
                            options = buildOptions(field);
                            tempRow = RowDescriptor.create(fieldId, "selectorCheckListInLine");
                        }
                        tempRow.setOptions(options);
                        break;
                    // List boxes follow the same single or multiple choice rule as checkboxes.
                    case Field.LISBOX_FIELD:
                        if (!field.isMultipleSelection()) {
                            options = buildOptionsWithEmpty(field);
                            tempRow = RowDescriptor.create(fieldId, "selectorSpinnerInline");
                        } else {
                            options = buildOptions(field);
                            tempRow = RowDescriptor.create(fieldId, "selectorCheckListInLine");
                        }
                        tempRow.setOptions(options);
                        break;
                    // Reached by real calculated fields and by total_mo, whose type was switched
                    // above.
                    case Field.CALC:
                        tempRow = RowDescriptor.create(fieldId, "calc");
                        break;
                    default:
                        tempRow = RowDescriptor.create(fieldId, "label");
                        break;
                }
                //pone los saltos de linea en algunos str
                String lineSeparator = System.getProperty("line.separator");
                // Two-character "\n" sequences in template labels become real line breaks, so
                // "Total\nIVA" shows on two lines.
                tempRow.setLabel(fieldLabel.replace("\\n", lineSeparator));
                // Value
                if (tempValue != null) {
                    // A null value is not set, so the row keeps its own initial value.
                    tempRow.setValue(tempValue);
                }
                // Default Value
                if (defaultValue != null && !defaultValue.equals("")) {
                    // Empty alternate values are skipped in the same way as null ones.
                    tempRow.setDefaultValue(defaultValue);
                }
                // Is mandatory
                tempRow.setMandatory(required);
                //set min and max
                double max = field.getMaxValue();
                double min = field.getMinValue();
                // Double.MIN_VALUE marks an unset bound, so a range validator is added when either
                // bound is set, for example max 100 with min unset; this setValidator call comes
                // after the type-specific one.
                if(!(max == Double.MIN_VALUE && min == Double.MIN_VALUE)){
                    tempRow.setValidator(new RangeValidator());
                }

                // Updating the field model makes generateFormField below carry the CALC type and
                // the formula.
                if (fieldId.equals("total_mo")) {
                    field.setType(Field.CALC);
                    field.setRegularExpresion("({{Campo[cantidad_mo.0]}}*{{Campo[precio_unitario_mo.0]}}*(1-{{Campo[descuento_mo.0]}}/100))+({{Campo[cantidad_mo.1]}}*{{Campo[precio_unitario_mo.1]}}*(1-{{Campo[descuento_mo.1]}}/100))");
                }
                // Field
                tempRow.setFormField(field.generateFormField());
                // Read-only fields are disabled but still built and placed like any other row.
                if (field.isReadOnly()) {
                    tempRow.setDisabled(Boolean.TRUE);
                }
                // Pushing the no-GPS text through onValueChanged stores it in the activity's model
                // as well as on the row.
                if (field.getTextType() == Field.GPS && !BaseActivity.gpsEnabled) {
                    tempRow.setDisabled(Boolean.TRUE);
                    detailActivity.onValueChanged(tempRow, null, tempValue);
                }
                // A field missing from editionModes makes the unboxing throw; the exception is
                // swallowed and the row keeps its state, so only an explicit 0 disables it.
                try {
                    int rights = (editionModes.get(field.getName()));
                    if (rights == 0)
                        tempRow.setDisabled(Boolean.TRUE);
                } catch (Exception e) {
                }
                boolean visible = field.isVisible();
                // Signature fields and invisible fields get a row built but are never added to a
                // line, so they do not appear.
                boolean signField = type == Field.SIGN_FIELD;
                if (!signField && visible) {
                    if (lineNumber == -1) {
                        lineNumber = 0;
                    }
                    // The comparison is only with the previous visible field's line number, which
                    // is why non-adjacent fields on the same number end up on separate lines.
                    if (lineNumber != lastLineNumber) {
                        currentLine = FormLine.create("Linea" + lineNumber, getString(R.string.label_delete_line));
                        currentSection.addLine(currentLine);
                        lastLineNumber = lineNumber;
                    }
                    currentLine.addRow(tempRow);
                }
            }
        }
    }

    /**
     * Turns the field's non-empty values into options whose value and label are the same text.
     */
    private ArrayList<SelectOption> buildOptions(Field field) {
        ArrayList<SelectOption> options = new ArrayList<>();
        for (String option : field.getValues()) {
            if (!option.equals("")) options.add(SelectOption.create(option, option));
        }
        // When the accepted count differs from the built count, the first option whose value reads
        // "OFF" in any case is dropped.
        int accepted = field.getNumberOfValues();
        int values = options.size();
        // For values ["ON","OFF"] with one accepted value, the result is ["ON"]; when the counts
        // match, "OFF" is kept.
        if (accepted != values) {
            try {
                for (int i = 0; i < values; i++) {
                    String value = options.get(i).getValue().toString().toUpperCase();
                    // Returning right after the removal keeps the loop from indexing past the
                    // shortened list.
                    if (value.equals("OFF")) {
                        options.remove(i);
                        return options;
                    }
                }
            } catch (Exception ex) {
                SystemUtils.Companion.logThrowable(ex);
            }
        }
        return options;
    }

    /**
     * Puts a leading option with empty value and the localized "select value" label in front of
     * the normal options.
     */
    private ArrayList<SelectOption> buildOptionsWithEmpty(Field field) {
        ArrayList<SelectOption> options = buildOptions(field);
        // Inserting at index 0 makes the empty choice the first spinner entry.
        options.add(0, SelectOption.create("", context.getString(R.string.label_select_value)));
        return options;
    }

    /**
     * Creates a fresh FormManager and gives it appearance and colour resources under the style
     * keys it reads.
     */
    private void setupFormStylesInternal() {
        // A new manager on every call, so earlier sections are not carried over into a new render.
        formManager = FormManager.create();
        HashMap<String, Object> styles = new HashMap<>(8);
        styles.put("FORM_APPEARANCE_SECTION", R.style.TextAppearance_Form_Section);
        styles.put("FORM_APPEARANCE_SECTION_LINE", R.style.TextAppearance_Form_SectionLine);
        styles.put("FORM_APPEARANCE_TITLE", R.style.TextAppearance_Form_Section);
        styles.put("FORM_APPEARANCE_LABEL", R.style.TextAppearance_Form_Info);
        styles.put("FORM_APPEARANCE_TEXT_LABEL", R.style.TextAppearance_Form_Label);
        styles.put("FORM_APPEARANCE_TEXT_SUBLABEL", R.style.TextAppearance_Form_SubLabel);
        styles.put("FORM_APPEARANCE_TEXT_VALUE", R.style.TextAppearance_Form_Value);
        styles.put("FORM_APPEARANCE_BUTTON", R.style.TextAppearance_Form_Button);
        styles.put("FORM_COLOR_LABEL", ContextCompat.getColor(context, R.color.primary_text));
        styles.put("FORM_COLOR_VALUE", ContextCompat.getColor(context, R.color.secondary_text));
        styles.put("FORM_COLOR_LABEL_DISABLED", ContextCompat.getColor(context, R.color.primary_text));
        styles.put("FORM_COLOR_VALUE_DISABLED", ContextCompat.getColor(context, R.color.label));
        ImageUtils.colorWithAlphaPercent(context, primaryColor, 10);
        styles.put("FORM_COLOR_BACKGROUND", ContextCompat.getColor(context, R.color.field_background));
        styles.put("FORM_COLOR_BACKGROUND_DISABLED", ContextCompat.getColor(context, R.color.field_background_disabled));
        formManager.setStyles(styles);
    }

    /**
     * Called from onAttach, which meets AndroidX's rule that result callers be registered before
     * the fragment is created.
     */
    private void registerPickers(){
        // GetContent returns one content Uri for the chosen item, or null when the picker is
        // cancelled.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),(uri)-> attachGalleryImage(uri)); //recibe el resultado de image: galeria
        // OpenDocument takes the MIME array given at launch and returns the chosen document's Uri.
        fileLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> attachFile(uri));
    }

    /**
     * Copies the gallery image into form storage and gives the resulting path to the cell that
     * asked for it.
     */
    private void attachGalleryImage(Uri uri) {
        try {
            BaseFileFormView fileFormView = (BaseFileFormView) currentCell;
            // The image is saved before the cell check, so the copy is made even when the check
            // below then fails.
            String dstPath = FormStorage.Companion.saveUriToFile(context, uri);
            // An empty or null stored path counts as a failure, as does a missing cell or one that
            // now shows another field.
            if (dstPath == null || dstPath.equals("") ||
                    currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                throw new Exception();
            }
            fileFormView.setFile(dstPath);
        } catch (Exception e) {
            SystemUtils.Companion.logWithThrowable("Gallery: ", e);
            detailActivity.showMessage(getString(R.string.error_gallery));
        }
    }

    /**
     * Forwards externally supplied values and rights to the manager; it needs formManager to
     * exist.
     */
    public void applyFormValues(HashMap<String, Value<?>> fieldValues, HashMap<String, Integer> rights) {
        formManager.applyValues(fieldValues, rights);
    }

    /**
     * Posting makes the scroll run after the current message, once pending layout work has been
     * handled.
     */
    public void scrollToTop() {
        // new Handler() binds to the looper of the calling thread, so this is meant for calls from
        // the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                binding.scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * Does nothing until the controller exists; otherwise it validates one field and redraws.
     */
    public void validateField(String name) {
        if (formController != null) {
            formController.validateField(name);
            formController.render();
        }
    }

    /**
     * Validates every row of the current manager and needs renderForm to have built it.
     */
    public boolean isFormValid() {
        return formManager.validate(context).isValid();
    }

    @Override
    public void onAltFileSelected(BaseFileFormView fileFormView, String imagePath) {
        try {
            String formId = form.getId();
            String fieldId = fileFormView.getRowDescriptor().getField().getName();
            // The alt key is derived, not read from the row, so it matches the key used when
            // loading the field.
            String altFieldId = fieldId+"@alt";
            com.welrotix.form.model.File selectedFile = new com.welrotix.form.model.File(formId, altFieldId, imagePath);
            com.welrotix.form.model.File originalFile = detailActivity.getEditedFile(altFieldId);
            // When the old edited file differs from the new one and is not the committed file, it
            // is removed from disk.
            if (originalFile != null && !originalFile.getFilePath().equals(selectedFile.getFilePath())) {
                String originalPath = originalFile.getFilePath();
                com.welrotix.form.model.File insertedFile = detailActivity.getCommittedFile(altFieldId);
                if (insertedFile == null || !originalPath.equals(insertedFile.getFilePath())) {
                    FileUtils.Companion.deleteFile(originalPath);
                }
            }
            detailActivity.putEditedFile(altFieldId, selectedFile);
            // saveField is called with the main field id, not the "@alt" key.
            formController.saveField(fieldId);
        } catch (Exception ex) {
            SystemUtils.Companion.logThrowable(ex);
        }
    }

    @Override
    public void onFileRequested(BaseFileFormView fileFormView, int source) {
        // The requesting cell and field name are stored before any launch so the matching result
        // handler can find and check them.
        currentCell = fileFormView;
        currentFieldName = fileFormView.getRowDescriptor().getFieldName();
        RowDescriptor row = fileFormView.getRowDescriptor();
        SystemUtils.Companion.logMessage("onFileRequested: " + row.getFieldName() + ", " + row.getDescription() + ": " + source);
        Intent intent;
        // Source codes map as: 0 camera (request 2), 1 gallery picker, 2 drawing (request 5), 3
        // document picker, 4 camera for a drawing background (request 7), 5 drawing over a photo
        // (request 8); any other code starts nothing.
        switch(source){
            //camara
            case 0:
                intent = new Intent(context,CameraActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("formId",form.getId());
                startActivityForResult(intent, 2);
                break;
            //galeria
            case 1:
                galleryLauncher.launch("image/*");
                break;
            //adjunto
            case 3:
                // The field pattern is turned into MIME types; an empty result falls back to the
                // fixed list of image and office extensions.
                String pattern = row.getField().getPattern();
                String[] patterns = SystemUtils.Companion.getMimeTypesFromPattern(pattern);
                if (patterns.length == 0) {
                    patterns = SystemUtils.Companion.getMimeTypes(new String[]{"jpg", "jpeg", "png", "gif", "bmp", "svg", "doc", "docx", "xls",
                            "xlsx", "ppt", "pptx", "pdf"});
                }
                fileLauncher.launch(patterns);
                break;
            //dibujo
            case 2:
                intent = new Intent(context, DrawActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("fieldName", row.getFieldName());
                intent.putExtra("templateId", template.getId());
                intent.putExtra("formId", form.getId());
                try {
                    //Get path from model
                    String filePath  = (String) detailActivity.getFieldValue(currentFieldName).getValue();
                    if(filePath!=null && !filePath.equals("")) {
                        filePath = FormStorage.Companion.getBaseDir() + filePath;
                        intent.putExtra("filePath", filePath);
                    }
                } catch (Exception e) {
                    SystemUtils.Companion.logWithThrowable("Draw", e);
                }
                startActivityForResult(intent, 5);
                break;
            //foto para dibujar encima
            case 4:
                intent = new Intent(context,CameraActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("formId",form.getId());
                startActivityForResult(intent, 7);
                break;
            //dibujo sobre foto
            case 5:
                intent = new Intent(context, DrawActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("fieldName", row.getFieldName());
                intent.putExtra("templateId", template.getId());
                intent.putExtra("formId", form.getId());
                try {
                    //Get path from model
                    String filePath  = (String) detailActivity.getFieldValue(currentFieldName).getValue();
                    if(filePath!=null && !filePath.equals("")) {
                        filePath = FormStorage.Companion.getBaseDir() + filePath;
                        intent.putExtra("filePath", filePath);
                    }
                } catch (Exception e) {
                    SystemUtils.Companion.logWithThrowable("DrawPhoto",e);
                }
                try{
                    // The alt value is the background photo's relative path; when present it is
                    // given to the drawing activity as "backgroundPath".
                    String backgroundPath = detailActivity.getAltValue(currentFieldName);
                    if(backgroundPath!=null && !backgroundPath.equals("")){
                        backgroundPath = FormStorage.Companion.getBaseDir() + backgroundPath;
                        intent.putExtra("backgroundPath", backgroundPath);
                    }
                }catch (Exception e){
                    SystemUtils.Companion.logWithThrowable("DrawPhoto Background",e);
                }

                startActivityForResult(intent, 8);
                break;
        }
    }

    /**
     * Handles selection of location, barcode, button and calculated cells; each check is separate
     * and disabled cells are ignored.
     */
    @Override
    public void onCellSelected(CellEvent cellEvent) {
        try {
            BaseFormCell cellSelected = cellEvent.getCell();
            if (cellSelected instanceof LocationFieldView && cellSelected.isEnabled()) { //si la celda es de ubicacion
                detailActivity.showProgressDialog(getString(R.string.label_gps_locating));
                // Shows progress, waits 3000 ms, then reads the tracker's last address and
                // location; both must be present, otherwise the GPS error is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String provider = LocationTracker.getLastAddress();
                        Location lastLocation = LocationTracker.getLastLocation();
                        detailActivity.hideProgressDialog();
                        if (lastLocation != null && provider != null) {
                            ((LocationFieldView) cellSelected).onGPSChanged(lastLocation, provider);
                        } else {
                            detailActivity.showMessage(getString(R.string.label_gps_error));
                        }
                    }
                }, 3000);
            }
            if (cellSelected instanceof BarcodeCell && cellSelected.isEnabled()) {
                // The barcode cell is kept in currentCell so the request 6 result can be delivered
                // to it.
                currentCell = (FormCell) cellSelected;
                Intent intent = new Intent(context,BarcodeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("formId",form.getId());
                startActivityForResult(intent, 6);
            }
            if(cellSelected instanceof ButtonCell && cellSelected.isEnabled()){
                ButtonCell buttonCellView = (ButtonCell) cellSelected;
                String fieldName = buttonCellView.getRowDescriptor().getField().getName();
                // Buttons only pass their field name to the activity's sendSpecial.
                detailActivity.sendSpecial(fieldName);
            }
            if(cellSelected instanceof CalculatedCellView && cellSelected.isEnabled()){
                CalculatedCellView calculatedCellView = (CalculatedCellView) cellSelected;
                // The formula comes from the field pattern, is evaluated by the activity, and the
                // number is pushed into the cell.
                String formula = calculatedCellView.getRowDescriptor().getField().getPattern();
                double value = detailActivity.evaluateExpression(formula);
                calculatedCellView.onValueCalculated(value);
            }
        } catch (Exception ex) {
            SystemUtils.Companion.logThrowable(ex);
        }
    }

    @Override
    public void onFileDeleted(BaseFileFormView fileFormView) {
        try {
            String fieldId = fileFormView.getRowDescriptor().getField().getName();
            com.welrotix.form.model.File originalFile = detailActivity.getEditedFile(fieldId);
            if (originalFile != null) {
                String originalPath = originalFile.getFilePath();
                com.welrotix.form.model.File insertedFile = detailActivity.getCommittedFile(fieldId);
                // With committed /a.jpg and edited /b.jpg, /b.jpg is deleted; when edited and
                // committed are the same path, the file stays on disk until the form is saved.
                if (insertedFile == null || !originalPath.equals(insertedFile.getFilePath())) {
                    FileUtils.Companion.deleteFile(originalPath);
                }
            }
            detailActivity.putEditedFile(fieldId, null);

            // The "@alt" entry is cleared even for fields that never had a background, which just
            // writes null for that key.
            String altFieldId =  fieldId+"@alt";
            com.welrotix.form.model.File originalAltFile = detailActivity.getEditedFile(altFieldId);
            if (originalAltFile != null) {
                String originalAltPath = originalAltFile.getFilePath();
                com.welrotix.form.model.File insertedAltFile = detailActivity.getCommittedFile(altFieldId);
                if (insertedAltFile == null || !originalAltPath.equals(insertedAltFile.getFilePath())) {
                    FileUtils.Companion.deleteFile(originalAltPath);
                }
            }
            detailActivity.putEditedFile(altFieldId, null);
        } catch (Exception ex) {
            SystemUtils.Companion.logThrowable(ex);
        }
    }

    /**
     * Records the chosen path as the field's edited file for this form, cleans up a replaced
     * unsaved file, then asks the controller to save the field.
     */
    @Override
    public void onFileSelected(BaseFileFormView fileFormView, String imagePath) {
        try {
            String formId = form.getId();
            String fieldId = fileFormView.getRowDescriptor().getField().getName();
            com.welrotix.form.model.File selectedFile = new com.welrotix.form.model.File(formId, fieldId, imagePath);
            com.welrotix.form.model.File originalFile = detailActivity.getEditedFile(fieldId);
            // The previous current file is deleted from disk only when it is neither the file
            // already saved for this field nor the one selected again (a cell shown anew). The
            // persisted file therefore survives until the form is saved, and a replaced unsaved
            // file is not left behind.
            if (originalFile != null && !originalFile.getFilePath().equals(selectedFile.getFilePath())) {
                String originalPath = originalFile.getFilePath();
                com.welrotix.form.model.File insertedFile = detailActivity.getCommittedFile(fieldId);
                if (insertedFile == null || !originalPath.equals(insertedFile.getFilePath())) {
                    FileUtils.Companion.deleteFile(originalPath);
                }
            }
            // The edited map is updated before saveField is called.
            detailActivity.putEditedFile(fieldId, selectedFile);
            formController.saveField(fieldId);
        } catch (Exception ex) {
            SystemUtils.Companion.logThrowable(ex);
        }
    }

    /**
     * Images and drawings open in ImageViewActivity under request 3; attachments are handed to an
     * external viewer.
     */
    @Override
    public void onFileViewRequested(BaseFileFormView fileFormView) {
        // Stored like a file request, so an image viewer result can reach this cell.
        currentCell = fileFormView;
        currentFieldName = fileFormView.getRowDescriptor().getFieldName();
        String dstPath = fileFormView.getFilePath();
        if(currentCell.getRowDescriptor().getField().getTextType() != Field.ATTACHMENT) {
            Intent intent = new Intent(context, ImageViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fieldName", currentFieldName);
            intent.putExtra("templateId", template.getId());
            intent.putExtra("filePath", dstPath);
            intent.putExtra("formId", form.getId());
            startActivityForResult(intent, 3);
        }else{
            try {
                // The attachment is copied to the cache first and that copy is what gets shared.
                File file = new File(dstPath);
                file = FileUtils.Companion.copyToCache(context,file);
                // The FileProvider authority is the package name plus ".fileprovider", which must
                // match the provider declared for the app.
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // With no dot in the path, lastIndexOf gives -1 and the whole path is used as the
                // extension.
                String extension = dstPath.substring(dstPath.lastIndexOf(".")+1);
                SystemUtils.Companion.getMimeType(extension);
                intent.setData(path);
                // Setting ClipData with the Uri makes the grant flags apply to it when the viewer
                // starts.
                intent.setClipData(ClipData.newRawUri("",path));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);
            }catch (Exception exc){
                SystemUtils.Companion.logThrowable(exc);
            }
        }
    }

    @Override
    public void onFileCleared(BaseFileFormView fileFormView) {
        onFileDeleted(fileFormView);
        String fieldId = null;
        try {
            fieldId = fileFormView.getRowDescriptor().getField().getName();
            formController.saveField(fieldId);
        } catch (Exception ex) {
            SystemUtils.Companion.logThrowable(ex);
        }
    }

    //toda result especifica el requestCode lanzado
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 8 from any request only calls redirectIfKiosk; every other result is matched
        // on request code, and each file branch first checks that the stored cell still shows the
        // recorded field.
        if (resultCode == 8) {
            detailActivity.redirectIfKiosk();
        } else {
            // Camera result: the new photo path comes in the "filePath" extra; result code 5 shows
            // the camera error.
            if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        final BaseFileFormView fileFormView = (BaseFileFormView) currentCell; //el file cell que lo lanzo
                        String dstPath = data.getExtras().getString("filePath");
                        if (currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                            throw new Exception();
                        }
                        fileFormView.setFile(dstPath);
                    } catch (Exception e) {
                        SystemUtils.Companion.logWithThrowable("Photo", e);
                        detailActivity.showMessage(getString(R.string.error_camera));
                    }
                } else if (resultCode == 5) {
                    detailActivity.showMessage(getString(R.string.error_camera));
                }
            }

            // Background photo for a drawing: the path goes to setAltFile, which leads to
            // onAltFileSelected.
            if (requestCode == 7) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        final BaseFileFormView fileFormView = (BaseFileFormView) currentCell; //el file cell que lo lanzo
                        String dstPath = data.getExtras().getString("filePath");
                        if (currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                            throw new Exception();
                        }
                        fileFormView.setAltFile(dstPath);
                    } catch (Exception e) {
                        SystemUtils.Companion.logWithThrowable("DrawPhoto: ",e);
                        detailActivity.showMessage(getString(R.string.error_camera));
                    }
                } else if (resultCode == 5) {
                    detailActivity.showMessage(getString(R.string.error_camera));
                }
            }

            // Drawing results from plain drawing (5) or drawing over a photo (8): OK sets the
            // file, 6 shows the drawing error, 7 clears the cell's file.
            if (requestCode == 5 || requestCode == 8) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String dstPath = data.getExtras().getString("filePath");
                        final BaseFileFormView fileFormView = (BaseFileFormView) currentCell; //el file cell que lo lanzo
                        if (currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                            throw new Exception();
                        }
                        fileFormView.setFile(dstPath);
                    } catch (Exception e) {
                        SystemUtils.Companion.logWithThrowable("Draw: ",e);
                        detailActivity.showMessage(getString(R.string.error_draw));
                    }
                } else if (resultCode == 6) {
                    detailActivity.showMessage(getString(R.string.error_draw));
                } else if (resultCode == 7) {
                    // Result 7 means the drawing was removed, so the cell's file is set to null.
                    try {
                        data.getExtras().getString("filePath");
                        final BaseFileFormView fileFormView = (BaseFileFormView) currentCell; //el file cell que lo lanzo
                        if (currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                            throw new Exception();
                        }
                        fileFormView.setFile(null);
                    } catch (Exception e) {
                        SystemUtils.Companion.logWithThrowable("Draw Delete",e);
                        detailActivity.showMessage(getString(R.string.error_delete_draw));
                    }
                }
            }
            // The image viewer returning 7 asks for the file to be deleted through the cell.
            if(requestCode == 3 ){
                if(resultCode == 7){
                    try {
                        final BaseFileFormView fileFormView = (BaseFileFormView) currentCell;
                        if (currentCell == null || !currentCell.getRowDescriptor().getFieldName().equals(currentFieldName)) {
                            throw new Exception();
                        }
                        fileFormView.deleteFile();
                    } catch (Exception e) {
                        SystemUtils.Companion.logWithThrowable("Draw Delete: ",e);
                        detailActivity.showMessage(getString(R.string.error_delete_draw));
                    }
                }
            }
            // The scanned value arrives as a BarcodeParcel under "barcode" and goes to the stored
            // barcode cell.
            if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
                try {
                    BarcodeParcel parcel = data.getExtras().getParcelable("barcode");
                    BarcodeCell barcodeCell = (BarcodeCell) currentCell;
                    barcodeCell.onBarcodeChanged(parcel);
                    SystemUtils.Companion.logMessage("Barcode: "+parcel.value);
                } catch (Exception e) {
                    SystemUtils.Companion.logWithThrowable("BarCode", e);
                    detailActivity.showMessage(getString(R.string.error_delete_draw));
                }
            }
        }
        // Clearing after every result makes each request one-shot, so a stray later result cannot
        // reach an old cell.
        currentCell = null;
        currentFieldName = null;
    }

    /**
     * Keeps the context and registers the result callers once per attach, before any view is
     * created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        registerPickers();
    }

    /**
     * Builds the loading screen only on the first call; the form is rendered later, once the
     * loading layout has been laid out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (binding == null) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_section_detail, container, false);
            // Arguments are read here, after inflation, so the host activity is available.
            loadArguments(getArguments());
            primaryColor = BaseApplication.formEngine.getCompanyColor();
            // lightColor is the company colour at 80 percent alpha, used for the header.
            lightColor = ImageUtils.colorWithAlphaPercent(context, primaryColor, 80);
            String loadingMessage = getString(R.string.label_loading_form);
            binding.loadingText.setText(loadingMessage);
            binding.loadingProgress.setIndeterminate(true);
            // Multiplying by primaryColor tints the indeterminate spinner with the company colour.
            binding.loadingProgress.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            binding.headerLayout.setVisibility(View.GONE);
            binding.headerLayout.setBackgroundColor(lightColor);
            binding.scrollView.setVisibility(View.GONE);
            binding.loadingLayout.setVisibility(View.VISIBLE);
            // One-shot listener: after the first layout pass it waits 250 ms and renders, then
            // removes itself so later layout changes do not rebuild the form.
            binding.loadingLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            renderForm();
                        }
                    }, 250);
                    binding.loadingLayout.removeOnLayoutChangeListener(this);
                }
            });
        }
        return binding.getRoot();
    }

    /**
     * Exposes the section's groups; it needs loadArguments to have loaded section.
     */
    public ArrayList<FieldGroup> getFieldGroups() {
        return section.getFieldGroups();
    }

    /**
     * Null until renderForm has called setupController.
     */
    public FormController getFormController() {
        return formController;
    }

    /**
     * Like validateField: nothing happens before the controller exists; otherwise it refreshes one
     * field and redraws.
     */
    public void refreshField(String field) {
        if (formController != null) {
            formController.refreshField(field);
            formController.render();
        }
    }

    /**
     * Sets the title, builds styles and rows, creates the controller, then after 100 ms swaps the
     * loading view for the form and asks the activity to check the section layout.
     */
    protected void renderForm() {
        String sectionName = section.getName();
        // An empty section name hides the header before the title is set.
        if (sectionName.equals("")) {
            binding.headerLayout.setVisibility(View.GONE);
        }
        binding.sectionTitle.setText(sectionName);
        // Must run before setupController, because the controller is set up with the manager
        // filled here.
        setupFormStyles();
        setupController();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                binding.headerLayout.setVisibility(View.VISIBLE);
                binding.scrollView.setVisibility(View.VISIBLE);
                binding.loadingLayout.setVisibility(View.GONE);
                // Called after the form becomes visible, so the activity's layout check sees the
                // form rather than the loading view.
                detailActivity.scheduleSectionLayoutCheck();
            }
        }, 100);
    }

    // true cuando la vista de carga ya esta oculta
    public boolean isLoaded() {
        // Reports loaded when the loading layout is GONE; if binding is not yet inflated, the
        // exception is swallowed and the method returns true.
        boolean loaded = true;
        try {
            if (binding.loadingLayout.getVisibility() != View.GONE) {
                loaded = false;
            }
        } catch (Exception e) {

        }
        return loaded;
    }
}
