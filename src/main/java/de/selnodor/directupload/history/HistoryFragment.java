/*
 * Reads all upload records from UploadHistoryDb when its view is built and shows each as a
 * two-line row of file name and main link. A tap opens LinkListFragment for that one record in
 * MainActivity's container. The records list is kept so that a tapped position maps back to its
 * record. onResume restores this screen's action bar state after other screens have changed it.
 */
package de.selnodor.directupload.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.selnodor.directupload.BaseFragment;
import de.selnodor.directupload.R;
import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.share.LinkListFragment;
import de.selnodor.directupload.util.FragmentUtilsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen: the upload history, newest first. Tapping a record shows its links.
 */
public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Kept in the same order as the adapter's rows, so a list position indexes it directly.
     */
    private List<UploadRecord> records;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Reloaded each time the view is created, so the list reflects the database as of that
        // moment.
        records = UploadHistoryDb.getInstance(getActivity()).search(null);

        List<Map<String, String>> rows = new ArrayList<>();
        for (UploadRecord record : records) {
            // The keys "name" and "link" are matched to text1 and text2 by the adapter's from and
            // to arrays below.
            Map<String, String> row = new HashMap<>();
            row.put("name", record.getFilename());
            row.put("link", record.getMainUrl());
            rows.add(row);
        }
        ListView list = (ListView) view.findViewById(R.id.history_list);
        // Shown in place of the list while it has no rows.
        list.setEmptyView(view.findViewById(R.id.history_empty));
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "link"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // Uses the same key MainActivity looks for in its intent; the tapped record goes in as a
        // one-element UploadRecordList.
        args.putSerializable("EXTRA_KEY_SHOW_DETAILS", new UploadRecordList(Collections.singletonList(records.get(position))));
        LinkListFragment fragment = new LinkListFragment();
        fragment.setArguments(args);
        // Replaces this fragment in the container under the tag "details".
        FragmentUtilsKt.replaceFragmentTag(getActivity(), fragment, R.id.container, "details");
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.app_name);
        // A plain null picks the String overload and clears any subtitle another screen left; the
        // up arrow is hidden because this is the home screen.
        setActionBarSubtitle(null);
        setDisplayHomeAsUpEnabled(false);
    }
}
