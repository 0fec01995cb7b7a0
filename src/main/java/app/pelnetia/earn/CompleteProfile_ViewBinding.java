package app.pelnetia.earn;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * ButterKnife.bind finds this class by name; each field name and view id here must match
 * CompleteProfile and its layout.
 */
public class CompleteProfile_ViewBinding implements Unbinder {
    public CompleteProfile_ViewBinding(CompleteProfile profile, View source) {
        profile.skipBtn = Utils.findRequiredViewAsType(source, R.id.skipBtn, "field 'skipBtn'", TextView.class);
        profile.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
    }
}
