/*
 * Lists frequently asked questions as folding cells that expand on tap. The adapter starts with an
 * empty list and is filled when the asynchronous FAQ call succeeds. The click listener keeps at
 * most one cell open at a time. It tracks the open cell and its position, folds the previous cell
 * when another is tapped, toggles the tapped one, and reports every toggle to the adapter with
 * toggleExpanded. The Retrofit client uses OkHttp with TLSSocketFactory, and server errors are
 * shown on the content view through RetrofitHandlerError.
 */
package com.lorbetix.conferencia.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.FoldingCellAdapter;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.Faq;
import com.lorbetix.conferencia.model.Item;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.ramotion.foldingcell.FoldingCell;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class FaqActivity extends AppCompatActivity{

    /**
     * The currently open cell, or null when none is open; expandedPosition is its adapter
     * position, and both are used to close it on the next tap.
     */
    private FoldingCell expandedCell;
    private int expandedPosition;
    private IServiceClient serviceClient;

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_faq);


        ListView listView = (ListView) findViewById(R.id.mainListView);

        Item.getTestingList();

        // The list starts empty and is filled only by the FAQ response below, so the screen stays
        // blank if the call fails.
        ArrayList<Faq> faqs=new ArrayList<>();

        final FoldingCellAdapter adapter = new FoldingCellAdapter(this, faqs);

        // set elements to adapter
        listView.setAdapter(adapter);

        // set on click event listener to list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {

                // close the previously opened cell; a tap on that cell itself is folded by the
                // toggle below
                if (expandedCell != null && expandedCell != view)
                {
                    expandedCell.fold(false);
                    // The old position is toggled in the adapter as well, so the adapter records
                    // the previous cell as closed.
                    adapter.toggleExpanded(expandedPosition);
                }

                // toggle clicked cell state
                FoldingCell cell = (FoldingCell) view;
                // These are kept so the next click can reach this cell and its adapter position
                // again. A tap on the open cell folds it, and then no cell is open.
                expandedCell = expandedCell == cell ? null : cell;
                // For example: tap row 2 with nothing open and row 2 opens; tap row 5 and row 2
                // folds while row 5 opens; tap row 5 again and it folds, leaving expandedCell
                // null.
                expandedPosition = pos;
                cell.toggle(false);

                // register in adapter that state for selected cell is toggled
                adapter.toggleExpanded(pos);
            }
        });

        OkHttpClient okClient = new OkHttpClient();

        try {
            // If the TLS factory cannot be built, the error is printed and the client keeps its
            // default socket factory.
            okClient.setSslSocketFactory(new TLSSocketFactory());
        }catch (KeyManagementException e){
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        RestAdapter restAdapter=new RestAdapter.Builder()
                .setEndpoint(new HandlerService(this).getApiUrl())
                .setClient(new OkClient(okClient))
                .setErrorHandler(new RetrofitHandlerError(this,findViewById(android.R.id.content)))
                .build();

        serviceClient= restAdapter.create(IServiceClient.class);

        // Asynchronous; the answer arrives after onCreate returns, and a failure leaves the list
        // empty.
        serviceClient.FAQ(new Callback<List<Faq>>() {
            @Override
            public void success(List<Faq> faqs, Response response) {
                // The received entries are added to the adapter's existing, initially empty list.
                adapter.addAll(faqs);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
