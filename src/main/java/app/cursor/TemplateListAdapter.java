/*
 * Shows templates in a BaseAdapter list, with a name (plus a version above 1), an optional
 * description, a watermark preview and a favourite toggle that is saved to the database at once.
 * templates holds the full list and filteredTemplates holds the rows shown; both start as the same
 * list. TemplateFilter builds a case-insensitive name-match list off the main thread, and
 * publishResults swaps it in and refreshes the views. Row taps go to OnTemplateActionListener,
 * while favourite taps are handled inside the adapter.
 */
package app.cursor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.repository.TemplateTable;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.fields.ScrollTextView;

import java.util.ArrayList;

public class TemplateListAdapter extends BaseAdapter implements Filterable {
    private final static String TAG= TemplateListAdapter.class.getSimpleName();

    private final Context context;

    private OnTemplateActionListener listener;
    private TemplateFilter filter;
    /**
     * Rows as displayed; position, count and id all read from this list, not from templates.
     */
    private ArrayList<Template> filteredTemplates;
    private ArrayList<Template> templates;

    // view for each item in list
    public static class TemplateViewHolder {
        RelativeLayout layoutRequest;
        AppCompatImageView preview;
        ScrollTextView nameView;
        TextView descriptionView;
        AppCompatImageView favouriteIcon;

        TemplateViewHolder(View itemView) {
            // init view
            layoutRequest= itemView.findViewById(R.id.layout_request);
            preview= itemView.findViewById(R.id.template_preview);
            nameView= itemView.findViewById(R.id.text_name);
            descriptionView= itemView.findViewById(R.id.text_description);
            favouriteIcon= itemView.findViewById(R.id.icon_favourite);

        } // end of contructor ViewHolder

    } // end of inner class ViewHolder

    public TemplateListAdapter(Context context, OnTemplateActionListener listener, ArrayList<Template> templates) {
        this.context= context;
        this.listener= listener;
        this.templates= templates;
        // Both fields hold the same list instance until a filter result replaces this one.
        filteredTemplates= templates;

    } // end of constructor

    @Override
    public int getCount() {
        return filteredTemplates.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter= new TemplateFilter();
        }

        return filter;
    }

    @Override
    public Object getItem(int position) {
        return filteredTemplates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the template at the filtered position, so it follows the visible row.
        Template template= (Template) getItem(position);
        return template.getId();
    }

    /**
     * Flips the flag, saves the whole template and returns the new value, so the icon can be
     * redrawn without refreshing the list.
     */
    private boolean toggleFavourite(Template template) {
        boolean favourite= !template.isFavourite();
        template.setFavourite(favourite);
        TemplateTable.saveTemplate(DatabaseManager.getInstance().getDatabase(), template);
        return favourite;
    }

    private void updateFavouriteIcon(AppCompatImageView favouriteIcon, boolean favourite) {
        if(favourite) {
            favouriteIcon.setImageResource(R.drawable.icon_favourite_on);
            favouriteIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.yellow));

        } else {
            favouriteIcon.setImageResource(R.drawable.icon_favourite_off);
            favouriteIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.white));

        }

    } // end of updateFavouriteIcon

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TemplateViewHolder viewHolder;

        // A row view is inflated only when none is recycled. Its holder is kept in the view's tag,
        // so recycled views skip the findViewById lookups.
        if(convertView== null) {
            // The context must be an Activity, because its layout inflater is reached through a
            // cast.
            convertView= ((Activity) context).getLayoutInflater().inflate(R.layout.template_item_new, parent, false);
            viewHolder= new TemplateViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder= (TemplateViewHolder) convertView.getTag();
        }

        Template template= (Template) getItem(position);

        String name= template.getName();
        int version= template.getVersion();
        // Version 1 shows the bare name; e.g. version 3 appends a space and R.string.version
        // formatted with 3.
        if (version> 1) {
            name+= " " + context.getString(R.string.version, version);
        }

        String description= template.getDescription();

        ScrollTextView.setMarqueeSpeed(viewHolder.nameView, 2.0f);
        viewHolder.nameView.setText(name);

        // INVISIBLE rather than GONE keeps the space the description takes in the layout.
        if (!description.equals("")) {
            viewHolder.descriptionView.setText(description);
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.descriptionView.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmapWatermark= template.getBitmapWatermark();
        // Without a watermark the preview is left untouched.
        if (bitmapWatermark!= null) {
            ViewGroup.LayoutParams layoutParams= viewHolder.preview.getLayoutParams();
            viewHolder.preview.setImageBitmap(bitmapWatermark);
            viewHolder.preview.setLayoutParams(layoutParams);
        }

        updateFavouriteIcon(viewHolder.favouriteIcon, template.isFavourite());

        // Both listeners are set again on each call, so they act on the template now in this row.
        viewHolder.favouriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean favourite= toggleFavourite(template);
                updateFavouriteIcon(viewHolder.favouriteIcon, favourite);
            }

        });
        viewHolder.layoutRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTemplateAction(template);
            }

        });

        viewHolder.nameView.restartScroll();
        return convertView;

    } // end of getView

    // search filter
    private class TemplateFilter extends Filter {
        /**
         * Runs on the Filter's worker thread and only reads templates.
         */
        protected FilterResults performFiltering(CharSequence filterString) {
            ArrayList<Template> filteredTemplates= new ArrayList<>();
            FilterResults filterResults= new FilterResults();
            // A null or empty constraint returns the full templates list itself, not a copy.
            if (filterString != null && filterString.toString().length() > 0) {
                // lower-case the constraint
                String filterQuery = filterString.toString().toLowerCase();
                for (Template template : templates) {
                    //CHECK IF FILTER STRING IS PRESENT IN NAME
                    String name= template.getName().toLowerCase();
                    String description= template.getDescription().toLowerCase();
                    // Only the name is matched, as a lower-cased substring; e.g. "rep" keeps
                    // "Daily Report".
                    if (name.contains(filterQuery)) {
                        filteredTemplates.add(template);
                    }

                }

                filterResults.values= filteredTemplates;
                filterResults.count= filteredTemplates.size();

            } else {
                filterResults.values = templates;
                filterResults.count = templates.size();
            }

            return filterResults;

        } // end of performFiltering

        // apply result to search list view
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // The list is replaced rather than changed in place, so filtering does not alter the
            // templates list.
            filteredTemplates= (ArrayList<Template>) filterResults.values;
            notifyDataSetChanged();

        } // end of publishResults

    } // end of Filter sublass

    public interface OnTemplateActionListener {
        void onTemplateAction(Template template);
    }

} // end of TemplateListAdapter
