/*
 * Binds article entries to list rows and splices ad entries into the loaded list. getView inflates
 * or reuses a row, keeps its child views in a ViewHolder tag, and resets every field from the
 * Entry at that position. Because of that, the flag set through setDeleteMode and the marker
 * written by mergeAds both show on the next redraw. mergeAds walks each gap between neighbouring
 * items and uses compare to test whether an ad's value for the current Kind falls between them. It
 * then inserts the chosen ads and notifies the list.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;
import jp.lorvavo.nagisa.android.matome.woman.util.BitmapCache;
import jp.lorvavo.nagisa.android.matome.woman.view.RomlyTextView;

/**
 * 記事のAdapter
 */
public class EntryAdapter extends ArrayAdapter<Entry> {
    /** items */
    private List<Entry> items;
    /** LayoutInflater */
    private LayoutInflater inflater;
    /** ImageLoader */
    private ImageLoader mLoader;
    /** 一覧の種別 */
    private Kind kind;
    /** 削除モードであるかどうかのフラグ */
    private boolean isDeleteMode = false;
    /** 奇数時の色 */
    private int oddColor;
    /** 偶数時の色 */
    private int evenColor;

    /**
     * コンストラクタ<br/>
     * @param context context
     * @param items items
     * @param requestQueue RequestQueue
     * @param kind Kind
     */
    public EntryAdapter(Context context, List<Entry> items, RequestQueue requestQueue, Kind kind) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the base
        // class's default row.
        super(context, 0, items);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.kind = kind;
        // Both background colors are resolved once here instead of on every getView call.
        this.oddColor = getContext().getResources().getColor(R.color.list_first_background);
        this.evenColor = getContext().getResources().getColor(R.color.list_second_background);

        // ImageLoader
        mLoader = new ImageLoader(requestQueue, new BitmapCache(context));
    }

    /**
     * 削除モードであるか否かフラグを立てる<br/>
     * @param flag flag
     */
    public void setDeleteMode(boolean flag) {
        // Only the flag changes; rows already on screen keep their delete icon until the list
        // redraws them, so callers must refresh.
        this.isDeleteMode = flag;
    }

    /**
     * getView<br/>
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may still show a previous entry, which is why every branch below sets each
        // view's state explicitly.
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // A new row's child views are looked up once and stored as its tag, so recycled rows
            // skip findViewById.
            view = inflater.inflate(R.layout.item_articles, null);
            holder = new ViewHolder();
            holder.thumb = (NetworkImageView) view.findViewById(R.id.item_articles_thumb);
            holder.delete = (ImageView) view.findViewById(R.id.item_articles_delete);
            holder.articleTitle = (RomlyTextView) view.findViewById(R.id.item_article_title);
            holder.articleTitle.enableWrapTextMode();
            holder.date = (TextView) view.findViewById(R.id.item_article_date);
            holder.users = (TextView) view.findViewById(R.id.item_article_hatebu);
            holder.blogTitle = (TextView) view.findViewById(R.id.item_article_blog_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (isDeleteMode) {
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.GONE);
        }

        // 背景色の設定
        if ((position % 2) == 0) {
            // Position 0 gets oddColor, position 1 evenColor, and so on alternately.
            view.setBackgroundColor(oddColor);
        } else {
            view.setBackgroundColor(evenColor);
        }

        // Entry
        Entry entry = getItem(position);

        // 既読判定
        if (entry.getLastAccessed() <= 0) {
            // A lastAccessed of zero or less counts as unread; any positive value switches the
            // title to the read color.
            holder.articleTitle.setTextColor(getContext().getResources().
                                             getColor(R.color.list_entry_title));
        } else {
            holder.articleTitle.setTextColor(getContext().getResources().
                                             getColor(R.color.list_entry_title_read));
        }

        // サムネイル
        if (entry.getThumbUrl() != null && entry.getThumbUrl().length() > 0) {
            holder.thumb.setVisibility(View.VISIBLE);
            // The placeholder is also the error image, so a failed download still shows the
            // default thumbnail.
            holder.thumb.setDefaultImageResId(R.drawable.entrylist_thumb);
            holder.thumb.setErrorImageResId(R.drawable.entrylist_thumb);
            holder.thumb.setImageUrl(entry.getThumbUrl(), mLoader);
        } else {
            holder.thumb.setVisibility(View.GONE);
        }

        // 文字列データ
        holder.articleTitle.setText(entry.getTitle());
        holder.date.setText(entry.getSubDate());
        // 広告の場合はPVを表示しない
        if (entry.getBookmarks() != -1) {
            // mergeAds sets bookmarks to -1 on each inserted ad, and that marker selects the dash
            // instead of the view count.
            holder.users.setText(String.format("%d PV", entry.getPv()));
        } else {
            holder.users.setText("- PV");
        }
        // Site
        if (entry.getSite() != null) {
            holder.blogTitle.setText(entry.getSite().getTitle());
        } else {
            // Cleared explicitly so a recycled row does not keep the previous entry's site title.
            holder.blogTitle.setText("");
        }

        return view;
    }

    /**
     * adsのMerge処理<br/>
     * @param list 広告Entry
     */
    public void mergeAds(List<Entry> list) {
        // A null list leaves the adapter untouched and sends no change notification.
        if (list != null) {
            List<Integer> insertedIndex = new ArrayList<Integer>();
            List<Entry> insertItem = new ArrayList<Entry>();
            // Current time in seconds, the unit the NEW branch subtracts hours from.
            long currentTime = (new Date().getTime()) / 1000;
            // i names the gap after item i, with -1 meaning before the first item. There is no gap
            // after the last item, and an empty items list inserts nothing.
            for (int i = -1; i < items.size() - 1; i++) {
                Entry sEntry;
                Entry lEntry;
                if (i < 0) {
                    sEntry = new Entry();
                    // A sentinel upper bound lets the gap before the first item accept any value
                    // at or above that item's value.
                    sEntry.setCreated(Long.MAX_VALUE);
                    sEntry.setPv(Integer.MAX_VALUE);
                    lEntry = items.get(i + 1);
                } else {
                    sEntry = items.get(i);
                    lEntry = items.get(i + 1);
                }
                // Ads are tried from last to first, and the first match ends the search, so each
                // gap gets at most one ad. The match is removed from the caller's list so it
                // cannot fill a later gap.
                for (int j = list.size() - 1; j >= 0; j--) {
                    long target = 0;
                    long sComp = 0;
                    long lComp = 0;
                    switch (kind) {
                    case NEW:
                        sComp = sEntry.getCreated();
                        lComp = lEntry.getCreated();
                        target = -1;
                        if (list.get(j).getAdTimeNew() != -1) {
                            // adTimeNew counts hours back from now; for example 3 gives now minus
                            // 10800 seconds. A value of -1 keeps target at -1, which compare
                            // refuses.
                            target = (long) (currentTime - list.get(j).getAdTimeNew() * 60.0 * 60.0);
                        }
                        break;

                    case DAY:
                        // Ranking kinds compare the ad's period value with the neighbours' page
                        // views. For example, with neighbours at 500 and 300, a value of 400 lands
                        // in that gap.
                        sComp = sEntry.getPv();
                        lComp = lEntry.getPv();
                        target = list.get(j).getAdRankDaily();
                        break;

                    case WEEK:
                        sComp = sEntry.getPv();
                        lComp = lEntry.getPv();
                        target = list.get(j).getAdRankWeekly();
                        break;

                    case MONTH:
                        sComp = sEntry.getPv();
                        lComp = lEntry.getPv();
                        target = list.get(j).getAdRankMonthly();
                        break;

                    default:
                        break;
                    }
                    // 前の記事の値が大きい方、次の記事の値が小さい方
                    if (compare(target, lComp, sComp)) {
                        // Indices refer to items as it was before any insertion, since items is
                        // unchanged until this loop ends.
                        insertedIndex.add(i);
                        insertItem.add(list.get(j));
                        list.remove(j);
                        break;
                    }
                }
            }
            // Inserting from the highest index downward keeps the recorded lower indices valid;
            // going upward would shift each later position by one.
            for (int k = insertedIndex.size() - 1; k >= 0; k--) {
                Site site = new Site();
                site.setTitle("[PR]");
                insertItem.get(k).setSite(site);
                insertItem.get(k).setBookmarks(-1);
                insert(insertItem.get(k), insertedIndex.get(k) + 1);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 広告をマージするかのチェック<br/>
     * @param targetValue 値
     * @param before 小さい方
     * @param after 大きい方
     * @return マージするか
     */
    public boolean compare(long targetValue, long before, long after) {
        // Both bounds are inclusive. A target of -1 for NEW or 0 for a ranking kind means the ad
        // has no placement in this list. The check needs before as the lower value and after as
        // the upper, which matches a descending list.
        if (!(kind == Kind.NEW && targetValue == -1)
            && !((kind == Kind.DAY || kind == Kind.WEEK || kind == Kind.MONTH)
                 && targetValue == 0)
                && before <= targetValue && targetValue <= after) {
            return true;
        }
        return false;
    }

    /** ViewHolder */
    static class ViewHolder {
        /** サムネイル */
        NetworkImageView thumb;
        /** 削除ボタン */
        ImageView delete;
        /** 記事タイトル */
        RomlyTextView articleTitle;
        /** 日付 */
        TextView date;
        /** User */
        TextView users;
        /** blog名 */
        TextView blogTitle;
    }
}
