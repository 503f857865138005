/* A stand-in for the report server's client type GetFolderItemsResponse (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class GetFolderItemsResponse {
    private ArrayOfFile itemList;

    public ArrayOfFile getItemList() {
        return itemList;
    }

    public void setItemList(ArrayOfFile itemList) {
        this.itemList = itemList;
    }
}
