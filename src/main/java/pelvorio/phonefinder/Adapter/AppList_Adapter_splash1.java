/*
 * Shows a list of apps in a RecyclerView, one row per index across three parallel lists of links,
 * names and icon URLs. Each row shows the name and an icon loaded by Glide. Tapping a row opens
 * its link through an ACTION_VIEW intent, and a toast appears when no app can handle it.
 */
package pelvorio.phonefinder.Adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pelvorio.phonefinder.R;

/**
 * The row count comes from the link list alone, so the name and icon lists must be at least as
 * long, or binding a row throws IndexOutOfBoundsException.
 */
public class AppList_Adapter_splash1 extends RecyclerView.Adapter<AppList_Adapter_splash1.MyViewHolder> {

    int width;
    private static LayoutInflater inflater = null;
    ArrayList<String> dLink = new ArrayList<>();
    ArrayList<String> dName = new ArrayList<>();
    ArrayList<String> dIcon = new ArrayList<>();


    SparseBooleanArray mSparseBooleanArray;
    private Activity activity;

    /**
     * Keeps the caller's list objects themselves rather than copies, so the empty lists made at
     * the field declarations are thrown away.
     */
    public AppList_Adapter_splash1(Activity dAct, ArrayList<String> dLinkUrl, ArrayList<String> dIcon,
                                   ArrayList<String> dName) {
        this.activity = dAct;
        this.dLink = dLinkUrl;
        this.dName = dName;
        this.dIcon = dIcon;
        // The argument is only an initial capacity, taken from the number of links.
        mSparseBooleanArray = new SparseBooleanArray(dLink.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_appstore_splash, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.txtname.setText(dName.get(position));
        // A TextView has to be selected before marquee ellipsizing will scroll, so this lets long
        // names move across the row.
        holder.txtname.setSelected(true);

        // The launcher icon is shown until the remote image loads, or in its place if the load
        // fails.
        Glide.with(activity).load(dIcon.get(position)).placeholder(R.mipmap.ic_launcher).crossFade().into(holder.imgIcon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the position passed at bind time, so a tap opens the link
                // that was at that index when the row was bound.
                Uri uri = Uri.parse(dLink.get(position));
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        System.gc();
    }

    @Override
    public int getItemCount() {
        return dLink.size();

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgIcon;
        public TextView txtname;
        public int position = getAdapterPosition();

        public MyViewHolder(View view) {
            super(view);


            imgIcon = (ImageView) view.findViewById(R.id.imglogo);
            txtname = (TextView) view.findViewById(R.id.txtname);

        }
    }

}
