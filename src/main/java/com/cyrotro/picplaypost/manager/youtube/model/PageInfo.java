/*
 * Holds two boxed Integer counts, totalResults and resultsPerPage, mapped from JSON by Gson. Boxed
 * types let a missing key stay null, and each getter turns that null into Optional.absent() rather
 * than zero.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

public class PageInfo {

    /**
     * Integer rather than int, so a missing value stays distinct from an actual 0.
     */
    @Expose
    private Integer totalResults;
    @Expose
    private Integer resultsPerPage;

    /**
     * @return The totalResults
     */
    public Optional<Integer> getTotalResults() {
        return fromNullable(totalResults);
    }

    /**
     * @param totalResults The totalResults
     */
    public void setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
    }

    /**
     * @return The resultsPerPage
     */
    public Optional<Integer> getResultsPerPage() {
        return fromNullable(resultsPerPage);
    }

    /**
     * @param resultsPerPage The resultsPerPage
     */
    public void setResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

}
