/*
 * Holds one page of a result list in public fields: the full count, the index of the first item
 * and the items on the page. echo is copied from the query parameters and carries
 * DoNotSerializeIfNull.
 */
package telvabex.common.rest;

import java.util.ArrayList;
import java.util.List;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class PartialResultSet<T> {
	
	public int totalItems;
	public int offset;
	public List<T> items;
	
	@DoNotSerializeIfNull
	public Integer echo = null;

	
	public PartialResultSet() {
	}

	/**
	 * Constructor
	 * @param totalItems Total number of items in result set
	 * @param offset Offset of first item (normally 0)
	 * @param items List of results
	 */
	public PartialResultSet(int totalItems, int offset, List<T> items) {
		this.totalItems = totalItems;
		this.offset = offset;
		this.items = items;
	}
	
	
	/**
	 * totalItems keeps the full list size even when only a slice is kept. Example: 10 items with
	 * skip 3 and take 5 gives offset 3, items at indexes 3 to 7, and totalItems 10.
	 */
	public PartialResultSet(StdQueryParams queryParams, List<T> items) {
		
		this.totalItems = items.size();
		this.offset = 0;
		this.items = items;
		
		if (queryParams.skip != null || queryParams.take != null) {
			
			this.offset = (queryParams.skip != null) ? queryParams.skip.intValue() : 0;
			
			// With no take, the MAX_VALUE limit keeps everything from offset to the end. A skip at
			// or past the list size gives an empty page.
			int take = (queryParams.take != null) ? queryParams.take.intValue() : Integer.MAX_VALUE;
			
			List<T> subsetItems = new ArrayList<T>();
			int i = offset;
			while(i < items.size() && i - offset < take) {
				subsetItems.add(items.get(i));
				i++;
			}
			
			this.items = subsetItems;
		}

		echo = (queryParams.echo != null) ? queryParams.echo : null;
	}

}
