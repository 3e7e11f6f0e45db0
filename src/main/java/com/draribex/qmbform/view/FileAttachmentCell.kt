/*
 * Form row for attaching one file, with buttons to select, open and delete it, and a name and size
 * shown while a file is attached. The flag hasFile is the single switch that refreshVisibility
 * reads to show or hide these views. setFile sets hasFile to true, and clearFile and deleteFile
 * set it to false. Picking, opening, removing and checking files is done by the BaseFileFormView
 * methods. After a file is shown or removed, the enclosing SectionLineView kept in this view's tag
 * is expanded again so it fits the changed content.
 */
package com.draribex.qmbform.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import app.util.FileUtils
import com.draribex.qmbform.FormController
import com.welrotix.form.R
import com.draribex.qmbform.descriptor.RowDescriptor

@SuppressLint("ViewConstructor")
class FileAttachmentCell(context: Context, rowDescriptor: RowDescriptor<*>) :
    BaseFileFormView(context, rowDescriptor) {

    private val logTag = FileAttachmentCell::class.java.simpleName

    private val disabledValueColor: Int = getColor("FORM_COLOR_VALUE_DISABLED")

    private lateinit var viewButton: AppCompatButton
    private lateinit var fileNameView: AppCompatTextView
    private lateinit var fileSizeView: AppCompatTextView
    private lateinit var deleteButton: AppCompatButton
    private lateinit var selectButton: AppCompatButton

    /**
     * Set to true only at the end of a setFile call that succeeds. Reset by clearFile and
     * deleteFile.
     */
    private var hasFile: Boolean = false

    override fun getResource(): Int {
        return R.layout.file_attachment_cell
    }

    @SuppressLint("RestrictedApi")
    override fun init() {
        super.init()

        fileNameView = findViewById(R.id.file_name)
        fileSizeView = findViewById(R.id.file_size)
        deleteButton = findViewById(R.id.delete_btn)
        selectButton = findViewById(R.id.select_btn)
        viewButton = findViewById(R.id.view_btn)
        // errorLabel is inherited. Binding it here lets the base class error display write to this
        // layout's error view.
        errorLabel = findViewById(R.id.error)

        // An empty state set matches all states, so all three buttons share one primary tint.
        val buttonColorStates = arrayOf(intArrayOf())
        val buttonStateColors = intArrayOf(FormController.primaryColor)

        val buttonColors = ColorStateList(buttonColorStates, buttonStateColors)
        deleteButton.supportBackgroundTintList = buttonColors
        selectButton.supportBackgroundTintList = buttonColors
        viewButton.supportBackgroundTintList = buttonColors

        deleteButton.setOnClickListener { view -> onDeleteClicked(view) }
        selectButton.setOnClickListener { view -> onSelectClicked(view) }
        viewButton.setOnClickListener { view -> onViewClicked(view) }
    }

    private fun onDeleteClicked(view: View) {
        deleteFile()
    }

    private fun onSelectClicked(view: View) {
        launchFileSelector()
    }

    private fun onViewClicked(view: View) {
        openFile()
    }

    override fun setAltFile(path: String) {
        // Do nothing
    }

    /**
     * A blank path skips the display step. The file name is the text after the last '/', so
     * "/docs/a/report.pdf" shows "report.pdf". hasFile is assigned last, so an exception earlier
     * in the block leaves it as it was. checkFileError and refreshVisibility run for every path,
     * blank ones included.
     */
    override fun setFile(filePath: String) {
        if (filePath.isNotBlank()) {
            try {
                fileNameView.text = filePath.substringAfterLast('/')
                fileSizeView.text = FileUtils.getFileSizeText(filePath)
                fileNameView.visibility = View.VISIBLE
                fileSizeView.visibility = View.VISIBLE
                deleteButton.visibility = View.VISIBLE
                onFileChanged(filePath)
                expandParentLayout()
                hasFile = true
            } catch (e: Exception) {
            }
        }
        checkFileError(filePath)
        refreshVisibility()
    }

    /**
     * The view button is shown only when a file is attached. A disabled row also hides delete and
     * select, which leaves a disabled row that has a file with only its name, size and view
     * button.
     */
    private fun refreshVisibility() {
        var viewButtonVisibility = View.VISIBLE
        if (hasFile) {
            fileNameView.visibility = View.VISIBLE
            fileSizeView.visibility = View.VISIBLE
            deleteButton.visibility = View.VISIBLE
        } else {
            fileNameView.visibility = View.GONE
            fileSizeView.visibility = View.GONE
            deleteButton.visibility = View.GONE
            viewButtonVisibility = View.GONE
        }
        viewButton.visibility = viewButtonVisibility

        val disabled = rowDescriptor.disabled
        if (disabled) {
            hideActionButtons()
        }

        showFileError()
    }

    private fun hideActionButtons() {
        deleteButton.visibility = View.GONE
        selectButton.visibility = View.GONE
    }

    override fun update() {
        super.update()

        // A null filePath skips setFile. refreshVisibility still runs, so the views match the
        // current hasFile either way.
        filePath?.run {
            setFile(this)
        }

        refreshVisibility()
    }


    override fun clear() {
        super.clear()
        clearFile()
    }

    override fun clearFile() {
        // hasFile is cleared before refreshVisibility so the file views hide right away. The
        // parent is expanded only on the next layout pass, once the new height is known. The
        // listener removes itself so it runs only once.
        hasFile = false
        refreshVisibility()
        super.clearFile()
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                expandParentLayout()
                removeOnLayoutChangeListener(this)
            }
        })
    }

    /* Delete the selected file */
    override fun deleteFile() {
        // Same order as clearFile: hide first, then remove through the base class, then expand
        // once after the next layout.
        hasFile = false
        refreshVisibility()
        super.deleteFile(false)
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                expandParentLayout()
                removeOnLayoutChangeListener(this)
            }
        })
    }

    private fun launchFileSelector() {
        selectFile(3)
    }

    /* Expands the layout in which the view is embedded */
    private fun expandParentLayout() {
        // The tag must be a SectionLineView or null. Any other tag type makes this cast throw
        // ClassCastException. initExpandableLayout runs before setExpanded(true).
        val sectionLine = tag as SectionLineView?
        sectionLine?.let {
            it.initExpandableLayout()
            sectionLine.setExpanded(true)
        }
    }
}
