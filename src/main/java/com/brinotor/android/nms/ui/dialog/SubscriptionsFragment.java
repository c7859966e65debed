/*
 * Inflates the product text view, registers with NMSProductWatcher and asks BrinotorMobileServices
 * to refresh the product list. Each onRefresh then rewrites the text, and onDestroyView
 * unregisters so that no callback arrives after the view is gone.
 */
package com.brinotor.android.nms.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.listen.NMSProductWatcher;

import java.util.List;

/**
 * The chart products of the signed-in account (NMSMap.showLogin()), asked for anew on each show.
 */
public class SubscriptionsFragment extends Fragment implements BrinotorMobileServices.OnRefreshProductsListListener {

    public static final String kTag = "SubscriptionsFragment";

    /**
     * Set in onCreateView and written by onRefresh.
     */
    private TextView products;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.brinotor_subscriptions, container, false);
        products = view.findViewById(R.id.brinotor_products);
        // Added beside the app's own listener (setOnRefreshProducts keeps only one).
        NMSProductWatcher.addListener(this);
        // The refresh is requested after the listener is added, so an answer that arrives at once
        // still reaches onRefresh.
        BrinotorMobileServices.refreshProductsList();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed before the view is torn down, because onRefresh writes to products and calls
        // getString, which needs an attached fragment.
        NMSProductWatcher.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh(List<NMSBrinotorProduct> productList) {
        // productList must not be null. An empty list shows the no-products string instead of a
        // blank view.
        if (productList.isEmpty()) {
            products.setText(R.string.brinotor_no_products);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (NMSBrinotorProduct product : productList) {
            // Each product adds one line from the brinotor_days_left format, filled with its name
            // and then its days left and followed by a newline, so the text ends with a trailing
            // newline.
            text.append(getString(R.string.brinotor_days_left, product.getName(), product.getDaysLeft())).append('\n');
        }
        products.setText(text);
    }
}
