/*
 * Binds a Playlist to RecyclerView rows and reads the playlist afresh on each bind, so setPlaylist
 * and a full refresh are how the rows change. Taps and long presses pass on the holder's current
 * adapter position, not the position it was bound with, so they stay correct after rows move. The
 * screen's listener adds its menu items first, and this adapter adds its own after them, each with
 * the row's position as the item id.
 */
package com.quaderio.bird_sounds_collection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title, and "current" on the playlist's current track. A tap plays the
 * row; a long press opens its context menu, which the screen fills with groups 1 to 4 and this
 * adapter with track info (6), play (14), pause and stop of the current track (16, 17) and, for
 * a downloadable track, the download items (11, 12, 13, 18, 19). The item id is the track index.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	interface OnItemClickListener {
		void onItemClick(int position);
	}

	interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			// Both ids must exist in the row layout passed in, or the field stays null and binding
			// fails.
			this.title = (TextView)row.findViewById(R.id.title);
			this.state = (TextView)row.findViewById(R.id.state);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh is needed because both the list and the current row may have changed.
		this.notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return this.playlist == null ? null : this.playlist.getItem(position);
	}

	public int getItemCount() {
		// A null playlist shows no rows, and getItem then returns null.
		return this.playlist == null ? 0 : this.playlist.size();
	}

	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false));
	}

	public void onBindViewHolder(final RowHolder holder, int position) {
		AudioItem item = this.getItem(position);
		holder.title.setText(item.title);
		// Other rows get an empty marker because holders are reused, and a recycled row would
		// otherwise keep showing "current".
		holder.state.setText(this.playlist.isCurrentIndex(position) ? this.context.getString(R.string.track_current) : "");
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// getAdapterPosition may be NO_POSITION, which is -1, while a row is being
				// removed, and the listener receives that value as it is.
				PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				PlaylistAdapter.this.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}

	private void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item = this.getItem(position);
		// A -1 or stale position gives null here, and then no menu items are added at all.
		if (item == null) {
			return;
		}
		this.menuListener.onCreateItemContextMenu(menu, position);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (this.playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (item.isDownloadable()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}
}
