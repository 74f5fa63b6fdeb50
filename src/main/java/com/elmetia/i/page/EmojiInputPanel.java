/*
 * Emoji keyboard page that inserts emoji into a given EditText. bindViews splits EmojiHelper's
 * code list into pages of rowCount times columnCount cells, each ending with a delete cell, and
 * adds an empty page at each end. loadPages wraps every page in a grid adapter inside a ViewPager
 * that starts at index 1, and its page listener pushes the pager back off the empty edge pages.
 * Tapped items come back through onItemAction, which passes the entry to insertEmoji to insert or
 * delete text at the cursor.
 */
package com.elmetia.i.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elmetia.adapter.EmojiAdapter;
import com.elmetia.adapter.EmojiGridAdapter;
import com.elmetia.common.EmojiHelper;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.context.UserPagerAdapter;
import com.elmetia.model.EmojiEntry;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EmojiInputPanel extends BasePage implements ItemActionListener {

   public EditText editText;

   /**
    * Index among the real pages: the pager position minus one, because of the empty first page.
    */
   public int currentPage = 0;
   public List<ArrayList<String>> pages;

   public int rowCount = 2;
   public int columnCount = 8;

   public ViewPager emojiPager;
   public PageIndicator pageIndicator;

   public EmojiInputPanel(Context context, EditText et, int rowCount, int columnCount) {
      super(context, null, null);
      this.editText = et;
      this.rowCount = rowCount;
      this.columnCount = columnCount;
   }

   @Override
   public void configurePage(PageConfig config) {
      super.configurePage(config);
      config.layoutResId = R.layout.kryptanium_input_emoji_layout;
   }

   @Override
   public void onViewCreated(Context context, View view) {
      super.onViewCreated(context, view);

      bindViews(view);

      loadPages();
   }

   public void bindViews(View view) {
      emojiPager = (ViewPager) view.findViewById(R.id.kryptanium_input_emoji_vp_contains);
      pageIndicator = (PageIndicator) view.findViewById(R.id.kryptanium_input_emoji_dot);

      pageIndicator.setDrawable(R.drawable.kryptanium_input_emoji_dot_normal_backgrount);
      pageIndicator.setSelectedDrawable(R.drawable.kryptanium_input_emoji_dot_select_backgrount);

      pages = new ArrayList<ArrayList<String>>();
      // One cell per page is kept for delete, so each page holds pageSize - 1 emoji. With the
      // default 2 rows and 8 columns and 40 codes, pages start at 0, 15 and 30. The last page
      // takes codes 30-39, then five dummy cells and delete.
      int pageSize = rowCount * columnCount;
      int length = EmojiHelper.emojiCodes.size();
      // The empty pages before and after the real ones serve as edge pages that onPageSelected
      // moves the pager away from.
      if (length > 0) {
         pages.add(new ArrayList<String>());
      }
      for (int i = 0; i < length; i += pageSize - 1) {
         ArrayList<String> page = new ArrayList<String>();

         for (int j = 0; j < pageSize - 1; ++j) {
            int index = i + j;
            if (index < length) {
               page.add(EmojiHelper.emojiCodes.get(index));
            } else {
               page.add("dummy");
            }
         }
         page.add("delete");
         pages.add(page);
      }
      if (length > 0) {
         pages.add(new ArrayList<String>());
      }

      // The indicator counts only the real pages, so the two edge pages are subtracted. It is
      // hidden when there is one real page or fewer.
      pageIndicator.setNum(pages.size() - 2);

      pageIndicator.setSpacing(context.getResources().getDimensionPixelSize(R.dimen.kryptanium_default_gap));
      if ((pages.size() - 2) <= 1) {
         pageIndicator.setVisibility(View.GONE);
      }
   }

   public void loadPages() {
      super.show();

      ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
      // Every page, edge pages included, becomes one grid item, which keeps pager positions
      // aligned with indexes into pages.
      for (int i = 0, page = pages.size(); i < page; ++i) {
         ArrayList<String> emojis = pages.get(i);
         int length = emojis == null ? 0 : emojis.size();

         ArrayList<AbstractItem> list = new ArrayList<AbstractItem>();
         if (length > 0) {
            for (int j = 0; j < length; ++j) {
               EmojiEntry entry = new EmojiEntry(emojis.get(j));
               list.add(new EmojiAdapter(context, entry, this));
            }
         }

         PostListAdapter adapter = new PostListAdapter(context, null, list);
         items.add(new EmojiGridAdapter(adapter, columnCount));
      }

      UserPagerAdapter adapter = new UserPagerAdapter(context, items);
      emojiPager.setAdapter(adapter);
      // Position 1 is the first real page, since position 0 is the empty edge page.
      emojiPager.setCurrentItem(1);
      currentPage = 0;

      // In right-to-left layouts the indicator selection starts at index 1.
      if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
         pageIndicator.setSelection(currentPage + 1);
      }

      emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            // Reaching an edge page moves the pager one step back inward. With 40 codes there are
            // 5 pages, so selecting position 4 jumps to 3 and position 0 jumps to 1.
            currentPage = position - 1;

            if (position == pages.size() - 1) {// last page
               emojiPager.setCurrentItem(position - 1);
            } else if (position == 0) {// first page
               emojiPager.setCurrentItem(position + 1);
            }

            pageIndicator.setSelection(currentPage);
         }
      });
   }

   public void insertEmoji(EmojiEntry entry) {
      ViewUtils.hideKeyboard(editText);
      // Text is inserted or deleted at the selection start, after the keyboard is hidden.
      int index = editText.getSelectionStart();
      String code = entry.code;

      if ("delete".equals(code)) {
         String source = editText.getText().toString();

         // Delete does nothing when the cursor is at the start of the text.
         if (index > 0) {
            String lastEmoji = null;

            // When the two characters before the cursor together match the emoji pattern, both are
            // deleted so a two-char emoji goes in one step. Otherwise only one character is
            // removed.
            if (index >= 2) {
               lastEmoji = source.substring(index - 2, index);
            }

            Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]|\u2B55\uFE0F",
                  Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            // If true, delete an emoji before cursor
            if (lastEmoji != null && emoji.matcher(lastEmoji).matches()) {
               editText.getText().delete(index - 2, index);
            } else {
               editText.getText().delete(index - 1, index);
            }
         }
      } else if (!"dummy".equals(code) && !TextUtils.isEmpty(code)) {
         // Dummy padding cells and empty codes insert nothing; other codes pass through
         // EmojiHelper.replaceEmojis before insertion at the cursor.
         CharSequence cs = EmojiHelper.replaceEmojis(context, (CharSequence) code);
         editText.getText().insert(index, cs);
      }
   }

   @Override
   public void onItemAction(AbstractItem sender, int command, Object data) {
      switch (command) {
      case 1000:// an emoji item was tapped
         // The data object is cast to EmojiEntry; other commands are ignored.
         insertEmoji((EmojiEntry) data);
         break;
      }
   }
}
