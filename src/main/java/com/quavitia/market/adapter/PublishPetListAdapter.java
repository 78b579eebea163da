/*
 * Feeds a list of PetDataProtocol records into a RecyclerView, one PublishPetItemView per row, and
 * reports taps on a row's modify or delete button to a ClickListener. The list is kept as passed,
 * not copied, so changes the caller makes to it show up in getItemCount and in later clicks. Each
 * click looks up the record at the holder's position when the tap happens, not when the row was
 * bound.
 */
package com.quavitia.market.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavitia.R;
import com.quavitia.protocol.AuctionProtocol;

import java.util.List;

public final class PublishPetListAdapter extends RecyclerView.Adapter<PublishPetListAdapter.ViewHolder> {

    private List<AuctionProtocol.PetDataProtocol> petDataProtocolList;
    private ClickListener clickListener;

    public PublishPetListAdapter(List<AuctionProtocol.PetDataProtocol> petDataProtocolList, ClickListener clickListener) {
        this.petDataProtocolList = petDataProtocolList;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a PublishPetItemView or the cast fails; with a null parent,
        // the root's XML layout params are not applied.
        PublishPetItemView view = (PublishPetItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publish_data_child, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindTo(petDataProtocolList.get(position));
    }

    @Override
    public int getItemCount() {
        return petDataProtocolList.size();
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        PublishPetItemView publishPetItemView;

        public ViewHolder(PublishPetItemView itemView) {
            super(itemView);
            publishPetItemView = itemView;

            // Listeners are attached once per holder and are reused across every rebind, which is
            // why they read the position at click time.
            publishPetItemView.btnModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入修改页面
                    int position = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION while the row is being removed or a
                    // layout is pending, so the tap is dropped instead of indexing the list with
                    // -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AuctionProtocol.PetDataProtocol petDataProtocol = petDataProtocolList.get(position);
                    // Type code 300 marks a modify request; the delete button below sends 301 for
                    // the same record.
                    clickListener.onClick(petDataProtocol, 300);
                }
            });

            publishPetItemView.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 删除此项
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AuctionProtocol.PetDataProtocol petDataProtocol = petDataProtocolList.get(position);
                    clickListener.onClick(petDataProtocol, 301);
                }
            });
        }

        public void bindTo(AuctionProtocol.PetDataProtocol petDataProtocol) {
            publishPetItemView.bindTo(petDataProtocol);
        }
    }

    /**
     * Receives the tapped record and a type code: 300 for modify or 301 for delete.
     */
    public interface ClickListener {
        public void onClick(AuctionProtocol.PetDataProtocol itemProtocol, int type);
    }
}
