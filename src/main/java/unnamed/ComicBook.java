/*
 * Holds a server comic book's fixed details and the sections fetched page by page. addSections
 * takes each SectionResponse: the latest page becomes the list shown, and every section also goes
 * into a map by number so any loaded section can be found later. The response's page count drives
 * hasMorePages. Sections double as list rows through ItemBinder. The whole object is Serializable
 * so a screen can pass it, sections included, to the next one.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.jaldavel.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A comic book of the comic server, with the sections loaded so far. It travels between the comic
 * screens as the Serializable extra EXTRA_COMIC_BOOK, sections included.
 */
public class ComicBook implements Serializable {
    private final String id;
    private final String name;
    private final String introduction;
    private final String coverUrl;
    /**
     * Only compared with zero, by hasSections.
     */
    private final int sectionCount;
    private boolean reversed;
    /** Pages of the section list, as the last section response gave it. */
    private int sectionPages;
    /** The sections of the last page added. */
    private List<ComicSection> sections = new ArrayList<>();
    /** Every section loaded so far, by number. */
    private final TreeMap<Integer, ComicSection> loaded = new TreeMap<>();

    public ComicBook(String id, String name, String introduction, String coverUrl, int sectionCount,
                     boolean reversed) {
        this.id = id;
        this.name = name;
        this.introduction = introduction;
        this.coverUrl = coverUrl;
        this.sectionCount = sectionCount;
        this.reversed = reversed;
    }

    /**
     * id and name are required and throw JSONException when missing; the other fields fall back to
     * the opt defaults, 0 for the count and false for reversed.
     */
    static ComicBook fromJson(JSONObject json) throws JSONException {
        return new ComicBook(json.getString("id"), json.getString("name"), json.optString("introduction"),
                json.optString("cover"), json.optInt("section_count"), json.optBoolean("reversed"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public boolean hasSections() {
        return sectionCount > 0;
    }

    /** Whether the section list has a page after the given one. */
    public boolean hasMorePages(int page) {
        // page is 1-based: with 3 pages, page 2 gives true and page 3 gives false; before any
        // addSections, sectionPages is 0, so every page from 0 up gives false.
        return page < sectionPages;
    }

    public void addSections(SectionResponse response) {
        // Replaces the shown list rather than appending to it; a section number seen before is
        // overwritten in loaded by the newer section.
        sections = response.getSections();
        sectionPages = response.getPageCount();
        for (ComicSection section : sections) {
            loaded.put(section.getNumber(), section);
        }
    }

    /** The sections of the page added last. */
    public List<ComicSection> getSections() {
        return sections;
    }

    /** A loaded section, or null. */
    public ComicSection getSection(int number) {
        // Keyed by number, so a section from any earlier page is still found.
        return loaded.get(number);
    }

    /** Read right to left. */
    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * One section: its pages run from startPage to endPage of the book, 1-based and inclusive.
     * As a row of the section list it shows its title and hands a tap to the SectionClickListener.
     */
    public static class ComicSection implements Serializable, ItemBinder {
        private final int number;
        private final String title;
        private final int startPage;
        private final int endPage;

        ComicSection(int number, String title, int startPage, int endPage) {
            this.number = number;
            this.title = title;
            this.startPage = startPage;
            this.endPage = endPage;
        }

        /**
         * Each element needs number, title, start_page and end_page; a missing key fails the whole
         * list with JSONException.
         */
        static List<ComicSection> listFromJson(JSONArray array) throws JSONException {
            List<ComicSection> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                list.add(new ComicSection(json.getInt("number"), json.getString("title"),
                        json.getInt("start_page"), json.getInt("end_page")));
            }
            return list;
        }

        public int getNumber() {
            return number;
        }

        public String getTitle() {
            return title;
        }

        public int getStartPage() {
            return startPage;
        }

        public int getEndPage() {
            return endPage;
        }

        /**
         * The list's click handler must be a SectionClickListener, or the tap throws
         * ClassCastException; the row must contain item_comic_session_tv.
         */
        @Override
        public void bind(View view, final Object clickHandler) {
            ((TextView) view.findViewById(R.id.item_comic_session_tv)).setText(title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SectionClickListener) clickHandler).onSectionSelected(ComicSection.this);
                }
            });
        }
    }
}
