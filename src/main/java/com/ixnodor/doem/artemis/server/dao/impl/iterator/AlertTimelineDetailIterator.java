/*
 * Iterates over alert timeline detail records for one alert id, fetched as maps through the alert
 * message DAO. In scroll mode, next loads a new page through continueScroll when the current page
 * is used up and fewer records have been handed out than the total. hasNext compares that
 * handed-out count with the total and, once it is reached, asks the DAO to stop every scroll id
 * gathered so far. In normal mode only the current page is walked.
 */
package com.ixnodor.doem.artemis.server.dao.impl.iterator;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.dao.impl.AlertMsgDataDAOImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertTimelineDetailIterator implements Iterator<Map> {

    private static final Logger log = LoggerFactory.getLogger(AlertTimelineDetailIterator.class);

    /**
     * 普通模式
     */
    private static final int NORMAL = 1;

    /**
     * 滚动模式
     */
    private static final int SCROLL = 2;

    /**
     * 设置拉去上限
     */
    private static final int BOUND_COUNT = 10000;

    /**
     * A shared empty list whose iterator stands in for a page with no results, so getNextPage
     * never leaves the page iterator null.
     */
    private static final List<Map> EMPTY_LIST = new ArrayList<>(0);

    private String alertId;

    /**
     * 滚动id
     */
    private Set<String> scrollIds;

    /**
     * 总共拉去数据量
     */
    private int totalCount;

    /**
     * 当前页面数据
     */
    private Iterator<Map> currentPageIterator;

    /**
     * 已经处理的数据量
     */
    private int dealed;

    private String nextScrollId;
    /**
     * 从es拉取数据DAO
     */
    private AlertMsgDataDAOImpl restBaseDAO;

    /**
     * 模式
     * 1:不涉及分页
     * 2:使用scroll
     */
    private int mode;

    public AlertTimelineDetailIterator(String alertId) {
        this.alertId = alertId;
        restBaseDAO = CommonConfigUtils.getInstance(AlertMsgDataDAOImpl.class);
        dealed = 0;
        init();
    }

    @Override
    public boolean hasNext() {
        if (currentPageIterator.hasNext()) {
            return true;
        } else {
            if (mode == NORMAL) {
                return false;
            } else {
                // 是否还有未处理的数据
                boolean hasNext = dealed < totalCount;
                // The scroll ids are released only when the handed-out count reaches the total,
                // not when a page merely runs out.
                if (!hasNext) {
                    // 关闭滚动id
                    restBaseDAO.stopScroll(scrollIds);
                }
                return hasNext;
            }
        }
    }

    @Override
    public Map next() {
        if (changePage()) {
            getNextPage();
        }
        // This counts records handed out across all pages, and it is what hasNext and changePage
        // compare with totalCount.
        dealed++;
        return currentPageIterator.next();
    }

    private boolean changePage() {
        return mode == SCROLL && !currentPageIterator.hasNext() && dealed < totalCount;
    }

    /**
     * 使用滚动id查询下一页的数据
     */
    private void getNextPage() {
        Map nextData = restBaseDAO.continueScroll(nextScrollId, Map.class);
        if (nextData != null) {
            // The response carries the next scroll id under "scrollId" and the page records under
            // "result". Every id is kept so that all of them can be stopped together at the end.
            String scrollId = String.valueOf(nextData.get("scrollId"));
            scrollIds.add(scrollId);
            nextScrollId = scrollId;
            List<Map> newResultList = (List<Map>) nextData.get("result");
            if (CollectionUtils.isEmpty(newResultList)) {
                currentPageIterator = EMPTY_LIST.iterator();
            } else {
                currentPageIterator = newResultList.iterator();
            }
        } else {
            // A null response is treated like an empty page.
            currentPageIterator = EMPTY_LIST.iterator();
        }
    }

    private void init() {

    }
}
