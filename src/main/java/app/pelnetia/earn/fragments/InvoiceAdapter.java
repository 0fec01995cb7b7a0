/*
 * Binds invoices from a list held by reference into rows inflated from fragment_invoice. The id is
 * set as plain text, while amount, due date and status pass through AppUtils.formatHtml. Tapping a
 * row hands that row's invoice to the InvoiceClickListener supplied by the owning fragment.
 */
package app.pelnetia.earn.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.registry.InvoiceRegistry;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link InvoiceRegistry.Invoice} and makes a call to the
 * specified {@link InvoiceListFragment.InvoiceClickListener}.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

    /**
     * Not copied; changes to the caller's list appear after the next notify or rebind.
     */
    private final List<InvoiceRegistry.Invoice> invoices;
    private final InvoiceListFragment.InvoiceClickListener listener;

    public InvoiceAdapter(List<InvoiceRegistry.Invoice> invoiceList, InvoiceListFragment.InvoiceClickListener listener) {
        invoices = invoiceList;
        this.listener = listener;
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_invoice, parent, false);
        return new InvoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final InvoiceViewHolder holder, int position) {
        // The holder keeps the invoice so the click handler reports the item bound at click time,
        // not the position it was first bound at.
        holder.invoice = invoices.get(position);
        holder.numberText.setText(invoices.get(position).id);
        holder.amountText.setText(AppUtils.formatHtml(invoices.get(position).amount));
        holder.dueDateText.setText(AppUtils.formatHtml(invoices.get(position).dueDate));
        holder.statusText.setText(AppUtils.formatHtml(invoices.get(position).status));

        // A fresh click listener is installed on each bind, replacing the one from the recycled
        // row.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null, for example when the owning fragment has already
                // cleared its reference; clicks then do nothing.
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onInvoiceClick(holder.invoice);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the live size of the shared list.
        return invoices.size();
    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView numberText;
        public final TextView amountText;
        public final TextView dueDateText;
        public final TextView statusText;
        /**
         * Invoice last bound to this row; read by the click handler.
         */
        public InvoiceRegistry.Invoice invoice;

        public InvoiceViewHolder(View view) {
            super(view);
            root = view;
            numberText = view.findViewById(R.id.item_number);
            amountText = view.findViewById(R.id.amount);
            dueDateText = view.findViewById(R.id.dueDate);
            statusText = view.findViewById(R.id.status);
        }
    }
}
