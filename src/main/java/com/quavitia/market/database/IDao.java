/*
 * Declares storage for pet records: insert returns the new row id, query takes a where clause with
 * bound arguments, and delete and update return affected row counts.
 */
package com.quavitia.market.database;

import com.quavitia.protocol.AuctionProtocol;

import java.util.List;

public interface IDao {

    public long insert(AuctionProtocol.PetDataProtocol petData);

    public List<AuctionProtocol.PetDataProtocol> query(String selection, String[] selectionArgs);

    public int delete(long id);

    public int update(AuctionProtocol.PetDataProtocol petData);

    public void updateDb();
}
