/*
 * Feeds an ExpandableListView with referral groups and their child rows. Each group header shows a
 * title and a count, and each child row shows a label and a value. Groups come from an ordered
 * list, and a group's children are found by looking up its title in the map. Each title must
 * therefore be a key there, and groups with equal titles share one child list. Both view methods
 * reuse the view passed in when there is one and inflate a new row otherwise. Ids are plain
 * positions.
 */
package app.pelnetia.earn.inc.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.pelnetia.earn.R;

import java.util.HashMap;
import java.util.List;

public class ReferralListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ReferralGroup> groups; //header titles
    /**
     * Keyed by ReferralGroup.title. A title with no entry makes getChildrenCount and getChild
     * throw on the null list.
     */
    private HashMap<String, List<ReferralChild>> childrenByGroup;

    public ReferralListAdapter(Context context, List<ReferralGroup> groups, HashMap<String, List<ReferralChild>> childrenByGroup) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        ReferralChild child = getChild(groupPosition, childPosition);
        // A new row is inflated without a parent. Its text is filled on every call, so a recycled
        // row shows the current child.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.referral_list_item, null);
        }

        TextView label = view.findViewById(R.id.label);
        TextView value = view.findViewById(R.id.value);

        label.setText(child.label);
        value.setText(child.value);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childrenByGroup.get(this.groups.get(groupPosition).title)
                .size();
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = getGroup(groupPosition).title;
        String countText = getGroup(groupPosition).count;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.referral_list_group, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is set on every call, because recycled headers pass through this same path.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        TextView lblListCount = convertView
                .findViewById(R.id.lblListCount);
        lblListCount.setText(countText);

        return convertView;
    }

    /**
     * Ids are positions, which shift when the data changes, so they are reported as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts taps, so a child click listener set on the list receives them.
        return true;
    }

    @Override
    public ReferralChild getChild(int groupPosition, int childPosition) {
        return this.childrenByGroup.get(this.groups.get(groupPosition).title)
                .get(childPosition);
    }

    @Override
    public ReferralGroup getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Holds the two texts shown in one child row.
     */
    public static class ReferralChild{
        public String label;
        public String value;

        public ReferralChild(String label, String value){
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Header data. Its title is also the key for this group's children in the map.
     */
    public static class ReferralGroup {
        public String title;
        public String count;

        public ReferralGroup(String title, String count) {
            this.title = title;
            this.count = count;
        }
    }
}
