/*
 * Shows a dealer's details in a sticky-header list with two kinds of row: deals, and contact
 * entries such as address, email, phone and website. getCustomTitle maps each item to one of two
 * section labels, and setDealerDetailInfos builds the section start positions and header labels
 * from those labels. Rows get a text colour and an icon by key; each icon is looked up by resource
 * name and loaded through Universal Image Loader as a drawable URI. The SectionIndexer and
 * sticky-header methods all read the arrays built in setDealerDetailInfos.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.calbenia.audia.R;
import it.calbenia.audia.model.DealerDetailInfo;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class DealerDetailAdapter extends BaseAdapter implements StickyListHeadersAdapter,
        SectionIndexer {

    private Context mContext;
    private LayoutInflater inflater;

    private String[] sectionsStrings;
    private int[] sectionIndices;

    ArrayList<DealerDetailInfo> mDealerDetailInfos; 
    ImageLoader mImageLoader;
    DisplayImageOptions uilOptions;
    
    public DealerDetailAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        // Starts empty, but the section arrays stay null until setDealerDetailInfos runs, so
        // headers and section lookups need that call first.
        mDealerDetailInfos = new ArrayList<DealerDetailInfo>();
        
        mImageLoader = ImageLoader.getInstance();
        // Only local drawables pass through these options, and they are cached in memory only,
        // never on disk.
        uilOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(false)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .showStubImage(R.drawable.bkg_tile_fake)
        .build();
    }

    private String[] getStartingLetters() {
        String[] sections = new String[sectionIndices.length];

        for (int i = 0; i < sectionIndices.length; i++) {
            // Each header shows the label of its section's first item, which is either the deals
            // string or the infos string.
            sections[i] = getCustomTitle(mDealerDetailInfos.get(sectionIndices[i]));
        }

        return sections;
    }

    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

        // Reads index 0 without a size check, so setDealerDetailInfos needs a non-empty list.
        String lastFirstString = getCustomTitle(mDealerDetailInfos.get(0));
        sectionIndices.add(0);
        for (int i = 1; i < mDealerDetailInfos.size(); i++) {
            String inLineSection = getCustomTitle(mDealerDetailInfos.get(i));
            // Compares neighbours only, so deals and info rows must be grouped together. For
            // example, keys ADDRESS, PHONE, DEAL, DEAL give labels infos, infos, deals, deals,
            // indices [0,2] and two sections; a mixed order would repeat headers.
            if (!TextUtils.equals(inLineSection, lastFirstString)) {
                lastFirstString = inLineSection;
                sectionIndices.add(i);
            }
        }

        int[] sections = new int[sectionIndices.size()];

        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }

        return sections;
    }
    
    @Override
    public int getCount() {
        return mDealerDetailInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the coupon adapters, a bad position throws here instead of returning null.
        return mDealerDetailInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.dealer_detail_list_row, parent, false);

            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.imgInfo = (ImageView) convertView.findViewById(R.id.imgInfo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DealerDetailInfo dealerDetailInfo = (DealerDetailInfo) getItem(position);

        String imageName = "";
        
        if(dealerDetailInfo.key == DealerDetailInfo.KeyTypeEnum.DEAL) {
            holder.text.setTextColor(mContext.getResources().getColor(R.color.highlighted_text));
            // capitalizeFully lower-cases each word and then raises its first letter, so "FREE
            // COFFEE" shows as "Free Coffee".
            holder.text.setText(WordUtils.capitalizeFully(dealerDetailInfo.deal.title));
            imageName = "ic_deal";
        } else {
            holder.text.setTextColor(mContext.getResources().getColor(R.color.menu_background));
            holder.text.setText(dealerDetailInfo.value);
            // Keys other than the four listed leave imageName as the empty default.
            switch(dealerDetailInfo.key){
            case ADDRESS:
                imageName = "ic_merchant_address";
                break;
            case EMAIL:
                imageName = "ic_merchant_email";
                break;
            case PHONE:
                imageName = "ic_merchant_phone";
                break;
            case WEB:
                imageName = "ic_merchant_website";
                break;
            default:
                break;
            }
        }
        
        StringBuilder imageUri = new StringBuilder();
        imageUri.append("drawable://")
        .append(mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName()));
        
        mImageLoader.displayImage(imageUri.toString(), holder.imgInfo, uilOptions);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.dealer_list_row_header, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // All rows in a section share one header, chosen by the section that holds the position.
        String headerText = sectionsStrings[getSectionForPosition(position)];
        holder.text1.setText(String.valueOf(headerText));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Using the section index as the header id makes rows in the same section share a header.
        return getSectionForPosition(position);
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps an out-of-range section to the nearest valid one.
        if (section >= sectionIndices.length) {
            section = sectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }

        return sectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section before the first start that lies past the position. With indices
        // [0,2], position 1 gives 0 and position 3 falls through to 1.
        for (int i = 0; i < sectionIndices.length; i++) {
            if (position < sectionIndices[i]) {
                return i - 1;
            }
        }

        return sectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionsStrings;
    }

    public int getSectionStart(int itemPosition) {
        return getPositionForSection(getSectionForPosition(itemPosition));
    }

    class ViewHolder {
        TextView text;
        ImageView imgInfo;
    }

    public void setDealerDetailInfos(ArrayList<DealerDetailInfo> pDealerDetailInfos) {
        mDealerDetailInfos = pDealerDetailInfos;
        
        // Indices must be computed before the labels, since getStartingLetters reads
        // sectionIndices.
        sectionIndices = getSectionIndices();
        sectionsStrings = getStartingLetters();
        
        notifyDataSetChanged();
    }
    
    private String getCustomTitle(DealerDetailInfo pDealerDetailInfo) {
        String returnString = "";
        
        // Every key other than DEAL falls into the infos section, so at most two distinct labels
        // exist.
        if(pDealerDetailInfo.key == DealerDetailInfo.KeyTypeEnum.DEAL) {
            returnString = mContext.getString(R.string.lbl_deals);
        } else {
            returnString = mContext.getString(R.string.lbl_infos);
        }
        
        return returnString;
    }
    
    class HeaderViewHolder {
        TextView text1;
    }
}
