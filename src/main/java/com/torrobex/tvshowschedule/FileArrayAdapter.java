/*
 * Backs the file chooser's list by filling each row, inflated from the layout id given to the
 * constructor, with a type icon, the Option's name and its data text. Folder and parent-directory
 * rows are recognised by comparing the Option's data text with the folder and parentDirectory
 * string resources, the same strings FileChooser stores as data for those rows. Every other row
 * gets an icon picked from the lower-cased name's extension.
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

public class FileArrayAdapter extends ArrayAdapter<Option> {

    private Context context;
    private int id;
    private List<Option> items;

    public FileArrayAdapter(Context context, int textViewResourceId,
                            List<Option> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.id = textViewResourceId;
        this.items  = objects;
    }

    /**
     * Reads the list passed to the constructor directly, so it returns the same Option objects the
     * chooser built and put in that list.
     */
    public Option getItem(int i)
    {
        return items.get(i);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is; a new one is inflated with no parent, so no layout
        // params from the list are applied to it.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(id, null);
        }

        final Option o = items.get(position);
        if (o != null) {
            ImageView imageView = (ImageView) v.findViewById(R.id.fileTypeImage);
            TextView fileName = (TextView) v.findViewById(R.id.fileName);
            TextView fileSize = (TextView) v.findViewById(R.id.fileSize);


            // In case of folder/files
            if (o.getData().equalsIgnoreCase(getContext().getText(R.string.folder).toString())){
                imageView.setImageResource(R.drawable.folder);
            }else if (o.getData().equalsIgnoreCase(getContext().getText(R.string.parentDirectory).toString())){
                imageView.setImageResource(R.drawable.back32);
            }
            else{
                // Only the ending of the name is checked, after lower-casing: "Report.PDF" becomes
                // "report.pdf" and gets the pdf icon, while a name with none of the listed endings
                // falls back to the blank page icon.
                String fileType = o.getName().toLowerCase();
                if (fileType.endsWith(".xls") || fileType.endsWith(".xlsx")) {
                    imageView.setImageResource(R.drawable.xls);
                }else if (fileType.endsWith(".doc") || fileType.endsWith(".docx")) {
                    imageView.setImageResource(R.drawable.doc);
                }else if (fileType.endsWith(".ppt") || fileType.endsWith(".pptx")) {
                    imageView.setImageResource(R.drawable.ppt);
                }else if (fileType.endsWith(".pdf")) {
                    imageView.setImageResource(R.drawable.pdf);
                }else if (fileType.endsWith(".apk")) {
                    imageView.setImageResource(R.drawable.android32);
                }else if (fileType.endsWith(".txt")) {
                    imageView.setImageResource(R.drawable.txt32);
                }else if (fileType.endsWith(".jpg") || fileType.endsWith(".jpeg")) {
                    imageView.setImageResource(R.drawable.jpg32);
                }else if (fileType.endsWith(".png")) {
                    imageView.setImageResource(R.drawable.png32);
                }else if (fileType.endsWith(".zip")) {
                    imageView.setImageResource(R.drawable.zip32);
                }else if (fileType.endsWith(".rtf")) {
                    imageView.setImageResource(R.drawable.rtf32);
                }else if (fileType.endsWith(".gif")) {
                    imageView.setImageResource(R.drawable.gif32);
                }else if (fileType.endsWith(".shw")) {
                    imageView.setImageResource(R.drawable.shw);
                }else {
                    imageView.setImageResource(R.drawable.whitepage32);
                }
            }
            if(fileName != null)
                fileName.setText(o.getName());
            // The size view shows the data text, which is the folder label, the parent label or,
            // for a file, the size text built by FileChooser.
            if(fileSize != null)
                fileSize.setText(o.getData());

        }
        return v;
    }

}
