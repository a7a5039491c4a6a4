/*
 * Drives the side menu list with two row kinds: items with a title become disabled section
 * headers, the rest become icon-and-caption buttons. Declaring two view types lets the list
 * recycle a row only into a view of the same kind, so a recycled view already holds the right
 * layout. Each row's click passes its item's operation to Main.leftMenuItemClicked.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LeftMenuAdapter extends ArrayAdapter<LeftMenuItem> {
    final int TITLE = 0;
    final int NO_TITLE = 1;

    public LeftMenuAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public LeftMenuAdapter(Context context, int resource, List<LeftMenuItem> leftMenuitems) {
        super(context, resource, leftMenuitems);
    }

    @Override
    public int getItemViewType(int position) {
        // Any item with a non-null title counts as a header, even if it also carries an operation
        // or caption.
        if(getItem(position).getTitle() != null ){
            //Title item
            return TITLE;
        }
        else {
            //No title -> other
            return NO_TITLE;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    //Routine that tries to recycle views in order to save memory and improve scroll performance
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final LeftMenuItem item = getItem(position);

        int type = getItemViewType(position);

        if(v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());

            switch(type) {
                case TITLE:
                    v = vi.inflate(R.layout.left_menu_item_title, null);
                    //Title is not a button
                    v.setEnabled(false);
                    v.setOnClickListener(null);
                    break;
                case NO_TITLE:
                    v = vi.inflate(R.layout.left_menu_item, null);
                    break;
            }

        }
        if (item != null) {
            ImageView itemIcon= (ImageView) v.findViewById(R.id.itemIcon);
            TextView itemLabel= (TextView) v.findViewById(R.id.itemLabel);
            TextView title= (TextView) v.findViewById(R.id.leftMenuTitle);
            // The row kind is told apart here by whether the layout contains the title view, which
            // matches the type chosen above because each layout belongs to one type.
            if(title != null){
                //Is title item
                title.setText(item.getTitle());
            }
            else{
                //Is regular button
                if(itemIcon!= null)
                    itemIcon.setImageBitmap(item.getIcon());
                if(itemLabel!= null)
                    itemLabel.setText(item.getCaption());
            }
        }

        //Set callback for this item
        v.setOnClickListener( new CallbackOnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Main.leftMenuItemClicked(item.getOperation());
            }
        });

        return v;
    }
}
