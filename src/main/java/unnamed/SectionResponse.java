/*
 * Built from a JSON object with a "sections" array and a "page_count" integer. getJSONArray and
 * getInt throw JSONException if either is missing or has the wrong type, so a malformed page fails
 * instead of giving an empty result.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One page of a book's section list and how many pages the list has.
 */
public class SectionResponse {
    private final List<ComicBook.ComicSection> sections;
    private final int pageCount;

    SectionResponse(List<ComicBook.ComicSection> sections, int pageCount) {
        this.sections = sections;
        this.pageCount = pageCount;
    }

    static SectionResponse fromJson(JSONObject json) throws JSONException {
        return new SectionResponse(ComicBook.ComicSection.listFromJson(json.getJSONArray("sections")),
                json.getInt("page_count"));
    }

    public List<ComicBook.ComicSection> getSections() {
        return sections;
    }

    public int getPageCount() {
        return pageCount;
    }
}
