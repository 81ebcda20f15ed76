package com.app.slh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.contentprovider.PurchaseProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the catalog, setlist and tag screen tests. */
final class ScreenTestUtil {

    /** Only a test may do this: the purchased row the sync API would report for the setlist features. */
    static void setPaid() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        PurchaseProvider.updatePurchasedState(app.getContentResolver(), Consts.PurchaseState.PURCHASED, "setlist");
        app.updatePurchaseInfo();
    }

    static ContentResolver cr() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Runs posted work (loaders finish on background threads) until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The text of view id in every row, as shown. */
    static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(text(row(list, i), id));
        }
        return out;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of the latest list dialog. */
    static void pick(int index) {
        shadowOf(dialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
