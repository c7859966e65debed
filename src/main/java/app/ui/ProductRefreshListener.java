/*
 * Handles a refreshed product list from BrinotorMobileServices by walking each product and reading
 * its name and its expiration date as a string, without keeping either value.
 */
package app.ui;

import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.BrinotorMobileServices;

import java.util.List;

import app.map.NullSafeStrings;

public class ProductRefreshListener implements BrinotorMobileServices.OnRefreshProductsListListener {

	/**
	 * Instantiates a new product refresh listener.
	 *
	 * @param brinotorMapFragment the map fragment
	 */
	public ProductRefreshListener(BrinotorMapFragment brinotorMapFragment) {
	}

	@Override
	public void onRefresh(List<NMSBrinotorProduct> products) {
		// An empty list does nothing.
		for (NMSBrinotorProduct product : products) {
			product.getName();
			NullSafeStrings.toStringIfPresent(product.getExpirationDate());
		}
	}
}
