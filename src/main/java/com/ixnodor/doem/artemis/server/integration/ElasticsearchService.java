/*
 * Manages one process-wide Elasticsearch connection. Depending on configuration it either starts
 * an embedded node or collects external host addresses, then creates every configured index and
 * raises max_result_window on all indices. getInstance hands out the singleton, and setHosts may
 * preload hosts before start runs. start must finish first, because getRestClient only builds
 * clients once hosts is non-empty. REST calls rotate over a lazily filled pool of 100 clients
 * driven by one shared counter, and close tears the pool and node down so start can run again. A
 * main method runs a standalone POST throughput test.
 */
package com.ixnodor.doem.artemis.server.integration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.cache.esclient.EsHost;
import com.ixnodor.doem.artemis.cache.esclient.EsRestClient;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.dao.ArtemisDAO;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.netty.handler.codec.http.HttpMethod;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.join.ParentJoinPlugin;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.Netty4Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchService implements Closeable{
    private static final Logger log = LoggerFactory.getLogger(ElasticsearchService.class);

    /**
     * RestClient实例数量，轮流使用
     */
    public static final int RESTCLIENT_INSTANCE_NUM = 100;

    /**
     * Assigned only on the embedded path and closed in close.
     */
    private Node esNode;
    private TransportClient transportClient;
    /**
     * Slots are filled lazily by getRestClient and set back to null by close, so a later call
     * builds a fresh client for that slot.
     */
    private RestClient[] restClient = new RestClient[RESTCLIENT_INSTANCE_NUM];
    /**
     * Static, so one counter drives slot selection for every caller; it wraps to negative on
     * overflow, which getRestClient absorbs with Math.abs.
     */
    private static AtomicInteger restClientIndex = new AtomicInteger();

    private String clusterName;
    private String networkHost;
    private String transportTcpPort;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile ElasticsearchService instance;
    /**
     * HTTP endpoints every pooled client is built from; the external path merges configured hosts
     * into it, while the embedded path replaces it.
     */
    public List<EsHost> hosts;

    private ElasticsearchService()
    {
        // Keeps Elasticsearch from setting Netty's available-processor count, which Netty accepts
        // only once per JVM.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
    }

    public static ElasticsearchService getInstance()
    {
        // The unlocked check skips synchronization once the instance exists; the inner check stops
        // two racing threads from each creating one.
        if(instance == null) {
            synchronized (ElasticsearchService.class) {
                if (instance == null) {
                    instance = new ElasticsearchService();
                }
            }
        }
        return instance;
    }

    /**
     * Returns this for chaining; on the embedded path the list is later overwritten, so preloaded
     * hosts only matter in external mode.
     */
    public ElasticsearchService setHosts(List<EsHost> hosts)
    {
        this.hosts = hosts;
        return this;
    }

    /**
     * Read and written only inside the synchronized start and close, so no extra visibility guard
     * is needed.
     */
    private boolean started = false;

    /**
     * 针对一些必选的配置项，当配置项丢失时，采用默认值
     */
    private <T> T getConfigOrDefault(Config cfg, String key, T defaultValue)
    {
        // The default's runtime type chooses the conversion: an Integer default makes a raw "3"
        // become 3, a missing key returns the default, and any other default type gets an
        // unchecked cast, so a mismatched type only fails where the caller uses the value.
        T value = defaultValue;
        Object v = cfg.get(key);
        if(v != null)
        {
            if(defaultValue instanceof Integer)
            {
                // The raw value must be a String holding digits; otherwise this throws
                // ClassCastException or NumberFormatException.
                value = (T)Integer.valueOf((String)v);
            }
            else
            {
                value = (T)v;
            }
        }
        return value;
    }

    public synchronized void start() throws Exception {
        // Repeat calls after a successful start do nothing.
        if(started) return;
        try {
            Config conf = CommonConfigUtils.getConf();
            // Any value other than "embedded" (case-insensitive) selects external mode; a missing
            // key means embedded.
            if ("embedded".equalsIgnoreCase(conf.getString("elasticsearch.mode", "embedded"))) {
                initEmbeddedES(conf);
            } else {
                initExternalES(conf);
            }
            // Runs after either init branch so hosts is populated before createIndex issues REST
            // calls.
            createIndex();
            started = true;
        } catch (Exception e) {
            // started stays false here, so a later call retries the whole initialization.
            log.error("#%&es_operator_error#%&ElasticSearch init error." + "{}", ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    private void initExternalES(Config config)
    {
        this.clusterName = config.getString("elasticsearch.external.cluster.name", "artemis-alarm-es");

        // es host的格式必须为ip:port,多个hosts用逗号隔开
        String hostsCfgs = CommonConfigUtils.getConf().getString("elasticsearch.external.network.hosts");
        // For example, "a:9200,b:9201" gives two entries; a missing key gives an empty list and no
        // hosts are added.
        List<String> hostCfgList = hostsCfgs == null ? Collections.emptyList() : Arrays.asList(hostsCfgs.split(","));

        if(hosts == null) hosts = Lists.newArrayList();

        if(hostsCfgs != null && hostCfgList.size() > 0)
        {
            for(String hostsCfg: hostCfgList) {
                // Entries are not trimmed, and each must contain a colon. "a: 9200" makes parseInt
                // throw, and an entry without a port throws ArrayIndexOutOfBoundsException.
                String[] ipAndPort = hostsCfg.split(":");
                EsHost host = new EsHost(ipAndPort[0], Integer.parseInt(ipAndPort[1]));
                // Skips hosts already present by EsHost equality, so preloaded and configured
                // duplicates collapse to one.
                if (!hosts.contains(host)) {
                    hosts.add(host);
                }
            }
        }
        // Logs the list even when it is empty.
        printLogAboutHosts(hosts);
    }

    private void initEmbeddedES(Config config) throws NodeValidationException, InterruptedException {
        this.clusterName = config.getString("elasticsearch.embedded.cluster.name", "artemis-alarm-es");
        // The bind address defaults to vertx.cluster.host, or the local IP when that key is
        // missing too.
        this.networkHost = config.getString("elasticsearch.embedded.network.host", getLocalIp());
        String httpPort = config.getString("elasticsearch.embedded.http.port", "20200");
        this.transportTcpPort =  config.getString("elasticsearch.embedded.transport.tcp.port", "20300");
        // These string defaults go through the cast branch of getConfigOrDefault, so the
        // configured values must already be Strings.
        String indicesFielddataCacheSize = getConfigOrDefault(config, "elasticsearch.embedded.indices.fielddata.cache.size", "256MB");
        String indicesBreakerFielddataLimit = getConfigOrDefault(config, "elasticsearch.embedded.indices.breaker.fielddata.limit", "512MB");
        String indicesBreakerRequestLimit = getConfigOrDefault(config, "elasticsearch.embedded.indices.breaker.request.limit", "384MB");
        String indicesBreakerTotalLimit = getConfigOrDefault(config, "elasticsearch.embedded.indices.breaker.total.limit", "1024MB");
        // Serves both as path.home and as the parent of the default snapshot repository directory.
        String pathData = config.getString("elasticsearch.embedded.path.data", "es-data-nodeleted");
        Settings.Builder builder = Settings.builder();
        builder.put("transport.type","netty4")
               .put("http.type", "netty4")
               .put("cluster.routing.allocation.disk.threshold_enabled", false)
               .put("http.enabled", true)
               .put("cluster.name", this.clusterName)
               .put("path.home", pathData)
               // the directory of the snapshot repositories (backup and restore)
               .put("path.repo", config.getString("elasticsearch.embedded.path.repo", pathData + "/backup"))
               .put("network.host", this.networkHost)
               .put("http.port", httpPort)
               .put("transport.tcp.port", this.transportTcpPort)
                .put("http.cors.enabled", true)
                .put("http.cors.allow-origin", config.getString("elasticsearch.embedded.http.cors.allow-origin", ""))
                .put("http.cors.allow-headers", "X-Requested-With,X-Auth-Token,Content-Type, Content-Length, Authorization")
                .put("indices.fielddata.cache.size", indicesFielddataCacheSize)
                .put("indices.breaker.fielddata.limit", indicesBreakerFielddataLimit)
                .put("indices.breaker.request.limit", indicesBreakerRequestLimit)
                .put("indices.breaker.total.limit", indicesBreakerTotalLimit)
                .put("http.cors.allow-credentials", true);
        Settings settings = builder.build();

        printLogAboutEsSettings(settings);

        // start es emebbed server
        hosts = Lists.newArrayList(new EsHost(networkHost, Integer.valueOf(httpPort)));

        esNode = new EsNode(settings, Lists.newArrayList(ParentJoinPlugin.class, Netty4Plugin.class, ReindexPlugin.class, PainlessPlugin.class));

        printLogAboutHosts(hosts);

        // The node must be running before its client can answer the nodes-info request below.
        esNode.start();

        // actionGet blocks until the node replies, so initialization only continues once the node
        // serves requests.
        NodesInfoResponse response = esNode.client().admin().cluster()
                .prepareNodesInfo()
                .execute()
                .actionGet();

        // Fixed two-second pause before logging and returning to start, which then creates
        // indices.
        Thread.sleep(2000);

        log.info("NodesInfoResponse:" + response);
    }

    private String getLocalIp() {
        return CommonConfigUtils.getConf().getString("vertx.cluster.host", IPUtil.getLocalIp());
    }

    private void printLogAboutHosts(List<EsHost> hosts) {
        try {
            log.info("es hosts is [{}]", hosts.toString());
        } catch (Exception ex) {
            log.error("#%&es_operator_error#%&es hosts.toString() is wrong, cause [{}]", ex);
        }
    }

    private void printLogAboutEsSettings(Settings esSettings) {
        try {
            log.info("es settings is [{}]", esSettings.toString());
        } catch (Exception ex) {
            log.error("#%&es_operator_error#%&es settings.toString() is wrong, cause [{}]", ex);
        }
    }

    public RestClient getRestClient() {
        // Example: after the counter wraps to -2147483648, the remainder is -48 and abs gives slot
        // 48, so the index always stays in 0 to 99.
        int index = Math.abs(restClientIndex.getAndIncrement() % RESTCLIENT_INSTANCE_NUM);
        if(restClient[index] == null)
        {
            // 添加同步，避免重复生成实例对象
            synchronized (EsRestClient.class)
            {
                // Rechecked under the lock. With no hosts the slot stays null and this method
                // returns null.
                if(restClient[index] == null && hosts != null && hosts.size() > 0 )
                {
                    // Connect timeout is 5 s, socket read 40 s, connection-pool lease 60 s, and
                    // total retry time is capped at 300 s.
                    RestClient client = RestClient.builder(hosts.stream().map(h -> new HttpHost(h.getHost(), h.getPort(), "http")).toArray(HttpHost[]::new)).setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                            requestConfigBuilder.setConnectTimeout(5000);
                            requestConfigBuilder.setSocketTimeout(40000);
                            requestConfigBuilder.setConnectionRequestTimeout(60000);
                            return requestConfigBuilder;
                        }
                    }).setMaxRetryTimeoutMillis(300000).build();

                    restClient[index] = client;
                }
            }
        }
        return restClient[index];
    }

    @Override
    public synchronized void close() throws IOException {
        // Clears each slot after closing it so getRestClient can rebuild clients if the service
        // restarts.
        for (int i = 0; i < restClient.length; i++) {
            if (restClient[i] != null) {
                restClient[i].close();
                restClient[i] = null;
            }
        }
        if (transportClient != null) {
            transportClient.close();
        }
        if (esNode != null) {
            esNode.close();
        }
        // Lets start initialize again; the singleton object itself stays in place.
        started = false;
    }
    
    private void createIndex() throws IOException{
        // Creates every ESIndex with shard and replica counts from config, defaulting to 1 and 0.
        // Configured values must be numeric strings because the defaults are Integers.
        ArtemisDAO artemisDAO = CommonConfigUtils.getInstance(ArtemisDAO.class);
        for (ESIndex index : ESIndex.values()) {
            artemisDAO.createIndex(index.getIndexName(), getConfigOrDefault(CommonConfigUtils.getConf(), "elasticsearch.shards", 1),
                    getConfigOrDefault(CommonConfigUtils.getConf(), "elasticsearch.replica", 0));
        }
        // Runs after index creation so the setting also reaches the indices just created.
        changeMaxResultWindow();
    }
    /**
    * @description 修改最大查询窗口数,全量修改。
    */
    private void changeMaxResultWindow() throws IOException{
        Config config = CommonConfigUtils.getConf();
        // The configured number is multiplied by 10000: the default 100 gives 1000000, and a
        // setting of 5 gives 50000.
        String esModify = "{\"index\":{\"max_result_window\":" + config.getInt("max.result.window",100) * 10000 + "}}";
        // The parse and re-serialize round trip yields the same JSON object as the request body.
        JSONObject jsonObject = JSON.parseObject(esModify);
        HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        // PUT on _all/_settings applies the window to every index in the cluster, not only the
        // ones created above.
        Response response = getRestClient().performRequest(
                HttpMethod.PUT.name(),
                "_all/_settings",
                Maps.newHashMap(),entity
        );
        String responseBody = EntityUtils.toString(response.getEntity());
        log.info("修改最大查询窗口获得的结果是：{}",responseBody);
    }

    public int countIncidentsByTime() throws IOException {
        // Epoch millis of local midnight today in the system zone; formatting and reparsing the
        // date yields the same day.
        long beginToday = LocalDateTime.of(LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = LocalDateTime.of(LocalDate.parse(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        // Matches the keyword subfield so the fixed value "110" is compared exactly rather than as
        // analyzed text.
        TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(".keyword"), "110");
        // Both bounds are inclusive, so a document stamped exactly at next midnight is counted as
        // well.
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("createdTime").gte(beginToday).lte(end);
        boolQueryBuilder.must(accountIdQueryBuilder).must(rangeQueryBuilder);
        JSONObject queryObject = new JSONObject();
        // The builder's toString is its JSON form, which is nested under "query" as the _count API
        // expects.
        queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        HttpEntity entity = new NStringEntity(queryObject.toJSONString(), ContentType.APPLICATION_JSON);
        // Builds the path as /index/type/, so the request goes to /index/type/_count.
        String indexTypePath = "/" + ESIndex.INCIDENT.getIndexName() + "/" + ESIndex.INCIDENT.getType() + "/";
        Response response = getRestClient().performRequest(HttpMethod.GET.name(), indexTypePath + "_count", new HashMap<>(),
                entity);
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("countByQuery result {}", responseBody);

        JSONObject object = JSONObject.parseObject(responseBody);

        // getIntValue yields 0 when the response has no count field.
        int total = object.getIntValue("count");
        return total;

    }

    public boolean deleteIndexByName(String indexName) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Sends "{}" as the body of the delete request.
            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
            Response response = getRestClient().performRequest(
                    HttpMethod.DELETE.name(),
                    "/" + indexName,
                    Maps.newHashMap(),entity
            );
            int statusCode = response.getStatusLine().getStatusCode();
            // Treats 200 and 201 as success; any other status returned here counts as failure.
            return statusCode == RestStatus.CREATED.getStatus() || statusCode == RestStatus.OK.getStatus();
        } catch (IOException e) {
            // Transport and request failures are logged and reported as false instead of
            // propagating.
            log.error("#%&es_operator_error#%&删除索引失败, cause [index:{}, exception:{}]", indexName, ExceptionUtils.getStackTrace(e));
            return false;
        }
    }


    /**
     * Standalone throughput test: it posts 100000 copies of one JSON document over 5 clients and
     * prints requests per second.
     */
    public static void main(String[] args) throws Exception {
        //构建ES集群信息
        CommonConfigUtils.getConf();
        // es host的格式必须为ip:port,多个hosts用逗号隔开
        String hostsCfgs = CommonConfigUtils.getConf().getString("elasticsearch.external.network.hosts");
        List<String> hostCfgList =  hostsCfgs == null ? Collections.emptyList() : Arrays.asList(hostsCfgs.split(","));

        List<EsHost> hosts = Lists.newArrayList();

        if(hostsCfgs != null && hostCfgList.size() > 0)
        {
            for(String hostsCfg: hostCfgList) {
                String[] ipAndPort = hostsCfg.split(":");
                EsHost host = new EsHost(ipAndPort[0], Integer.parseInt(ipAndPort[1]));
                // Unlike initExternalES, this keeps duplicate hosts.
                hosts.add(host);
            }
        }

        Map<String, String> params = Collections.emptyMap();
        String jsonString = "{\n" +
                "\t\"host\": \"Why\",\n" +
                "\t\"check\": \"memory overloaded\",\n" +
                "\t\"level\": \"OK\",\n" +
                "\t\"content\": \"内容OK\",\n" +
                "\t\"description\": \"OK\",\n" +
                "\t\"cluster\":\"cluster\"\n" +
                "}";
        // 100 fixed threads with an unbounded queue, so all submitted tasks wait in memory until a
        // thread is free.
        ThreadPoolExecutor te = new ThreadPoolExecutor(100, 100, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        AtomicInteger num = new AtomicInteger(0);
        Stopwatch sw = Stopwatch.createStarted();
        CompletableFuture<Integer> future = new CompletableFuture<>();
        int clientnum = 5; //模拟连接池，客户端数量
        int samplenum = 100000; //测试用例总数量
        RestClient[] clients = new RestClient[clientnum];
        for(int i=0;i<clients.length;i++)
        {
            clients[i] = RestClient.builder(hosts.stream().map(h -> new HttpHost(h.getHost(), h.getPort(), "http")).toArray(HttpHost[]::new)).build();
        }
        for (int i = 0; i < samplenum; i++) {
            // Round-robin: request i goes to client i mod 5.
            int idx = i % clientnum;
            te.submit(() -> {
                HttpEntity entity = new NStringEntity(jsonString, ContentType.APPLICATION_JSON);
                Response res = null;
                try {
                    res = clients[idx].performRequest("POST", "artemis_message/message", params, entity);
                    // The counter rises on success and on failure alike, so the future completes
                    // once every request has finished either way.
                    if (num.incrementAndGet() >= samplenum) {
                        future.complete(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (num.incrementAndGet() >= samplenum) {
                        future.complete(0);
                    }
                }
                // Prints null when the request threw.
                System.out.println(res);
            });
        }
        // Blocks until the last request is counted, so the stopwatch covers the whole run.
        future.get();
        sw.stop();
        // Example: 100000 requests over 20000 ms give 5000 tps; failed requests are included in
        // the count.
        System.out.println("Total tps:" + num.get() * 1000d / sw.elapsed(TimeUnit.MILLISECONDS));
        te.shutdown();
        for (RestClient client : clients) {
            client.close();
        }
    }

}
