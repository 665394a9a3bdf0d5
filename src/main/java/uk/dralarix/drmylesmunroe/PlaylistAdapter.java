/*
 * Adapts a Playlist for a RecyclerView. The list can be null, which shows no rows, and setPlaylist
 * swaps it and redraws every row. Each row holder gets its click and context-menu listeners once,
 * when it is created. The listeners look up the holder's position when the event fires, so they
 * still report the right index after a holder is reused for another row.
 */
package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: each shows its item's title and description (the
 * current track in bold). A tap reports the row's index to the ItemClickListener; a long press opens
 * a context menu that the ContextMenuListener fills for that index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface ContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int index);
  }

  public interface ItemClickListener {
    void onItemClick(int index);
  }

  private final LayoutInflater inflater;
  private final ContextMenuListener contextMenuListener;
  private final ItemClickListener itemClickListener;
  private final int rowLayout;
  /**
   * May be null, in which case getItemCount returns 0 and no row is ever bound.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
                         ItemClickListener itemClickListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.contextMenuListener = contextMenuListener;
    this.itemClickListener = itemClickListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // The new list may differ in length and content, so every row is rebound rather than only
    // changed ones.
    notifyDataSetChanged();
  }

  /**
   * The AudioItem at the index, or null without a list or out of range.
   */
  public Object getItem(int index) {
    return playlist != null ? playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is read when the tap happens, not when the holder is made, because holders
        // are recycled for other rows. It can be RecyclerView.NO_POSITION (-1), for which
        // Playlist.getItem returns null.
        itemClickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    // With no current track, currentIndex() is -1, so no row is bold.
    boolean current = position == playlist.currentIndex();
    // A row layout may lack either view, since findViewById then returns null, so each is checked
    // before use.
    if (holder.title != null) {
      holder.title.setText(item != null ? item.title : null);
      holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
    if (holder.description != null)
      holder.description.setText(item != null ? item.description : null);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;

    ViewHolder(View itemView) {
      super(itemView);
      // The views are looked up once per holder, so binding a row does not search the view tree
      // again.
      title = (TextView) itemView.findViewById(R.id.title);
      description = (TextView) itemView.findViewById(R.id.description);
    }
  }
}
