/*
 * Checks the two queues in StateChangeTable. A change saved with false as its last argument stays
 * hidden from findPendingChange until markReady is called with its form id. It then comes back
 * with the form's values. The change saved with true appears in getChanges instead.
 */
package app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.testing.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StateChangeTableTest {

    /**
     * Builds a form whose only value sits under the key name, with string arguments derived from
     * id so each form's ids differ.
     */
    private static Form form(String id, int state) {
        HashMap<String, Value<?>> values = new HashMap<>();
        values.put("name", new Value<>("Ana"));
        return new Form(id, 3, "t" + id, "Form " + id, new Date(), state, values,
                new HashMap<>(), new HashMap<>(), false, "", "u" + id);
    }

    @Test
    public void queuedSendWaitsUntilReadyAndCarriesTheDraftValues() {
        SQLiteDatabase db = AppData.open();
        StateChangeTable.saveChange(db, new StateChange(form("L1", 7), 1, false));
        StateChangeTable.saveChange(db, new StateChange(form("S2", 9), 1, true));

        // Before markReady nothing is pending, even with an empty second argument.
        assertNull(StateChangeTable.findPendingChange(db, new ArrayList<>()));
        StateChangeTable.markReady(db, "L1");

        // Once marked ready, the L1 change is returned with the end state it was saved with.
        StateChange send = StateChangeTable.findPendingChange(db, new ArrayList<>());
        assertEquals("L1", send.getFormId());
        assertEquals(1, send.getEndState());
        // The form's values are stored with the change and come back with it.
        assertEquals("Ana", send.getData().get("name").getValue());
        // Changes of forms that were not drafts form the other queue
        ArrayList<StateChange> others = StateChangeTable.getChanges(db);
        assertEquals(1, others.size());
        assertEquals("S2", others.get(0).getFormId());
    }
}
