/*
 * Lists the user's invoices in a single column or a grid. The hosting context must implement
 * InvoiceClickListener, and onAttach throws otherwise. On view creation the adapter is bound to
 * the static InvoiceRegistry.entries, so earlier results show straight away. loadInvoices then
 * GETs the list from the backend, replaces the registry contents, and either rebinds the adapter
 * or shows the empty view. A progress bar is visible while the request runs.
 */
package app.pelnetia.earn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.registry.InvoiceRegistry;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link InvoiceClickListener}
 * interface.
 */
public class InvoiceListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to 1 only when there are no arguments at all; any value of 1 or less gives a linear
     * list.
     */
    private int columnCount = 1;
    private InvoiceClickListener listener;
    private RecyclerView invoiceList;
    private String loginKey;
    private ProgressBar progressBar;
    private TextView emptyView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InvoiceListFragment() {
    }

    public static InvoiceListFragment newInstance(String loginKey, int columnCount) {
        InvoiceListFragment fragment = new InvoiceListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so the listener used by the adapter is never of the wrong
        // type.
        if (context instanceof InvoiceClickListener) {
            listener = (InvoiceClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty when the fragment was created without arguments.
        loginKey = "";

        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, which onCreateView treats the same as one
            // column.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            loginKey = getArguments().getString("loginKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice_list, container, false);

        emptyView = view.findViewById(R.id.noInvoice);
        progressBar = view.findViewById(R.id.progressBar);

        // Set the adapter
        Context context = view.getContext();
        invoiceList = view.findViewById(R.id.list);
        // For example, 0 or 1 gives a vertical list and 3 gives a three-column grid.
        if (columnCount <= 1) {
            invoiceList.setLayoutManager(new LinearLayoutManager(context));
        } else {
            invoiceList.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        // Shows whatever the registry already holds until loadInvoices rebinds it.
        invoiceList.setAdapter(new InvoiceAdapter(InvoiceRegistry.entries, listener));
        loadInvoices();
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the adapter created after detach no longer refers to the old host.
        listener = null;
    }

    private void loadInvoices() {
        setLoading(true);
        String url = "https://backend.example/ajax/invoice.php?__nonce=YOUR_NONCE&action=get&loginKey=" + loginKey;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    // Any other status leaves the registry and the list as they were.
                    if (data.getInt("status") == 200) {
                        JSONArray array = data.getJSONArray("data");
                        // Cleared only after status 200 and a data array are both confirmed, so
                        // earlier entries survive a bad response.
                        InvoiceRegistry.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // getString throws when a field is missing; the catch below then
                            // leaves the invoices parsed so far in the registry without rebinding
                            // the list.
                            String id = obj.getString("id");
                            String status = obj.getString("status");
                            String amount = obj.getString("amount");
                            String date = obj.getString("dueDate");
                            String download = obj.getString("url");

                            // The constructor order is id, amount, status, due date, url, which
                            // differs from the order the fields are read in.
                            InvoiceRegistry.register(new InvoiceRegistry.Invoice(id, amount, status, date, download));
                        }
                        // A non-empty result gets a new adapter over the refreshed registry; an
                        // empty one hides the list and shows the noInvoice view.
                        if (array.length() > 0) {
                            invoiceList.setAdapter(new InvoiceAdapter(InvoiceRegistry.entries, listener));
                            invoiceList.setVisibility(View.VISIBLE);
                        } else {
                            invoiceList.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after parsing whether it succeeded or not, so the bar is always hidden once
                // a response arrives.
                setLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error only the bar is hidden; the list keeps its previous contents.
                setLoading(false);
            }
        });
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Any exception raised while changing the bar's visibility is printed and otherwise ignored.
     */
    private void setLoading(Boolean loading) {
        try {
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface InvoiceClickListener {
        /**
         * Receives the invoice bound to the tapped row.
         */
        void onInvoiceClick(InvoiceRegistry.Invoice invoice);
    }
}
