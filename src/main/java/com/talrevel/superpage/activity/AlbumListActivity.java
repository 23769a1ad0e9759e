/*
 * onCreate builds one AlbumPage per tab, and each page inflates and keeps its own list view,
 * layout manager and adapter. The pager adapter only hands out those ready-made views, so rows and
 * scroll positions survive paging. Each AlbumPage is both the success and the error listener of
 * its own AlbumListRequest. Its loading, finished and nextPage fields decide whether a scroll to
 * the end starts a request and which page it asks for. Results are appended to that page's
 * AlbumAdapter, whose bound rows open an album's store page when tapped.
 */
package com.talrevel.superpage.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Album;
import com.talrevel.superpage.view.CustomTabStrip;

import java.util.ArrayList;

import unnamed.AlbumListRequest;
import unnamed.ApiError;
import unnamed.AppLauncher;
import unnamed.BaseRequest;
import unnamed.Callbacks;

/**
 * Two pages of albums from the album server, popular and recent, under a tab strip. Each page
 * asks for page 1 first and for the next page when its list is scrolled to the end, until a page
 * comes back empty. A tap on an album opens its store page.
 */
public class AlbumListActivity extends BaseActivity {
    /**
     * The array order is the pager position and the tab order. It must be filled before the pager
     * gets its adapter, because getCount and getPageTitle read it.
     */
    private AlbumPage[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);

        String server = BaseRequest.getServerUrl(this);
        pages = new AlbumPage[] {
                new AlbumPage(R.string.popular, server + "/albums/popular"),
                new AlbumPage(R.string.recent, server + "/albums/recent")
        };

        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_albums);
        viewPager.setAdapter(new AlbumPagerAdapter());
        CustomTabStrip tabStrip = (CustomTabStrip) findViewById(R.id.cts_sliding_tab);
        tabStrip.setViewPager(viewPager);

        // Each page sends its own request for page 1 right away, so both lists load in parallel
        // whichever tab is shown.
        for (AlbumPage page : pages) {
            page.loadNextPage();
        }
    }

    private class AlbumPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(pages[position].titleRes);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is added every time the page is instantiated. This works only
            // because destroyItem removes it from the container first, since a view can have only
            // one parent.
            View view = pages[position].view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity is the whole test.
            return view == object;
        }
    }

    /**
     * One page of the pager: its list and the paging state of its album list on the server.
     * At most one request is in flight; an error leaves the list as it is, and the next scroll to
     * the end asks again.
     */
    private class AlbumPage implements Callbacks.SuccessListener, Callbacks.ErrorListener {
        final int titleRes;
        final String url;
        final View view;
        final LinearLayoutManager layoutManager;
        final AlbumAdapter adapter;
        /**
         * Page numbers start at 1 and advance only when a non-empty page arrives.
         */
        int nextPage = 1;
        /**
         * True while a request is out. It stops the repeated onScrolled calls at the list end from
         * sending the same page twice.
         */
        boolean loading;
        /**
         * Set by an empty page and never cleared, so that list asks the server nothing more for
         * the life of the screen.
         */
        boolean finished;

        AlbumPage(int titleRes, String url) {
            this.titleRes = titleRes;
            this.url = url;
            // Inflated without a parent; the ViewPager supplies the layout parameters when the
            // view is added.
            view = LayoutInflater.from(AlbumListActivity.this).inflate(
                    R.layout.view_album_list, null);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_album);
            layoutManager = new LinearLayoutManager(AlbumListActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new AlbumAdapter(AlbumListActivity.this);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Also called after a layout that changed the rows, so a page that does not
                    // fill the screen asks for the next one.
                    if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                        loadNextPage();
                    }
                }
            });
        }

        void loadNextPage() {
            // Once set, either flag turns every scroll-triggered call into a no-op until a
            // response clears loading.
            if (loading || finished) {
                return;
            }
            loading = true;
            AlbumListRequest request = new AlbumListRequest(AlbumListActivity.this, url, this, this);
            request.setPage(nextPage);
            request.start();
        }

        @Override
        public void onSuccess(Object result) {
            // Cleared before the alive check, so even a dropped result never leaves the page stuck
            // as loading.
            loading = false;
            if (!AppLauncher.isActivityAlive(AlbumListActivity.this)) {
                // A result arriving after the screen is gone is thrown away, and nextPage stays as
                // it was.
                return;
            }
            // Relies on AlbumListRequest delivering a list of Album objects, which
            // AlbumAdapter.addAlbums stores as such.
            ArrayList albums = (ArrayList) result;
            if (albums.isEmpty()) {
                finished = true;
            } else {
                nextPage++;
                adapter.addAlbums(albums);
            }
        }

        @Override
        public void onError(String action, ApiError error) {
            // nextPage is left unchanged, so the next attempt asks for the same page again.
            loading = false;
        }
    }

    /**
     * Static, so it holds only the context it is given. The rows it binds use that context to open
     * store pages.
     */
    private static class AlbumAdapter extends RecyclerView.Adapter {
        private Context context;
        private ArrayList<Album> albums = new ArrayList<Album>();

        AlbumAdapter(Context context) {
            this.context = context;
        }

        void addAlbums(ArrayList<Album> more) {
            // Only the new rows are announced, at the old end of the list: with 20 rows and 10
            // more, the insert is 10 rows starting at 20, and existing rows are not rebound.
            int start = albums.size();
            albums.addAll(more);
            notifyItemRangeInserted(start, more.size());
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_album_list, parent, false);
            return new AlbumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            // Final so the click listener below reads the album of this bind, not a later one.
            final Album album = albums.get(position);
            holder.titleView.setText(album.name);
            holder.timeView.setText(album.updateTime);
            holder.countView.setText(album.downloads);
            // A recycled row may still show, or be loading, another album's image.
            if (TextUtils.isEmpty(album.source)) {
                Picasso.with(context.getApplicationContext()).cancelRequest(holder.imageView);
                holder.imageView.setImageDrawable(null);
            } else {
                // Picasso replaces any earlier request aimed at the same ImageView, so a recycled
                // row ends up with this album's image.
                Picasso.with(context.getApplicationContext()).load(album.source)
                        .into(holder.imageView);
            }
            // Set on every bind, replacing the previous listener, so a recycled row opens the
            // album it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The album's packageName is what openUrl receives for its store page.
                    AppLauncher.openUrl(context, album.packageName);
                }
            });
        }

        /**
         * Looks up the four child views once per inflated row, so binding only sets values.
         */
        protected static final class AlbumViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView timeView;
            TextView countView;
            ImageView imageView;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_album_title);
                timeView = (TextView) itemView.findViewById(R.id.tv_album_time);
                countView = (TextView) itemView.findViewById(R.id.tv_album_count);
                imageView = (ImageView) itemView.findViewById(R.id.iv_album_main);
            }
        }
    }
}
