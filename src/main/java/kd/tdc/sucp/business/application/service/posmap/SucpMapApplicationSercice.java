/*
 * Builds the data behind a succession map. getOrgNode turns an org subtree into linked
 * SucpMapOrgNode objects. loadKeyPositionInfo or loadKeyPositionBaseInfo then takes the returned
 * node list, attaches each org's key positions and sums their succession counts. Incumbents are
 * filled from the positions or jobs each key position references, and successors from echelon
 * records grouped by readiness level. Two maps carry data between the steps: posIdMap/jobIdMap map
 * a position or job id to its key-position id, and keyPosMap maps a key-position id to its
 * KeyPositionInfo. loadKeyPositionDetail runs the full pipeline for one key position, and the
 * getters read sucp system parameters.
 */
package kd.tdc.sucp.business.application.service.posmap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.external.OrgService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.ReadyApplicationService;
import kd.tdc.sucp.business.application.service.SuccessorApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.entity.EchelonInfo;
import kd.tdc.sucp.common.entity.EchelonPerson;
import kd.tdc.sucp.common.entity.IncumbentInfo;
import kd.tdc.sucp.common.entity.KeyPositionInfo;
import kd.tdc.sucp.common.entity.SucpMapOrgNode;
import kd.tdc.sucp.common.util.SucpObjectUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;

/**
 * Keeps no per-call state in fields. Every map and list lives in a method, and results are written
 * into the SucpMapOrgNode and KeyPositionInfo objects handed in or created here.
 */
public class SucpMapApplicationSercice {
    private static final Log LOGGER= LogFactory.getLog(SucpMapApplicationSercice.class);
    private static long DEF_ROOT_ORG_ID=100000L;

    /**
     * Returns a fresh instance on every call, so callers never share one.
     */
    public static SucpMapApplicationSercice getInstance(){
        return new SucpMapApplicationSercice();
    }

    /**
     * Loads the subtree of orgId down levelNum levels through OrgService and links the rows into a
     * node tree. An orgId of 0 means the root org. Returns the target node and a flat list of
     * every fetched node, including the target. When the query returns nothing, both tuple
     * elements are null.
     */
    public Tuple<SucpMapOrgNode,List<SucpMapOrgNode>> getOrgNode(long orgId,int levelNum){
        long rootOrgId = IBizOrgUnitService.getInstance().getRootOrgId();
        if(orgId == 0){
            orgId = rootOrgId;
        }
        LOGGER.info("Start getOrgNode  orgId:{}",orgId);
        List<Map<String,Object>> orgInfos=OrgService.getInstance().querySubOrgToList(orgId,levelNum);
        if(!CollectionUtils.isEmpty(orgInfos)){
            // Starts as a blank node, so the first tuple element is non-null even when no row
            // matches orgId.
            SucpMapOrgNode targetNode=new SucpMapOrgNode();
            // Keyed by the org id as a string. The same key is used for parent lookups in the
            // linking pass below.
            Map<String,SucpMapOrgNode> nodeAllMap= Maps.newHashMapWithExpectedSize(orgInfos.size());
            // Maps a parent id string to its child ids, in the order the rows arrived.
            Map<String,List<String>> nodeGroupMap=Maps.newHashMapWithExpectedSize(orgInfos.size());
            for (Map<String, Object> orgInfo : orgInfos) {
                // orgId goes through getLongValOfObject before toString, while parentOrgId uses
                // toString directly. Linking only works when both render the id in the same form.
                Long currentOrgId = SucpObjectUtils.getLongValOfObject(orgInfo.get("orgId"));
                String currentOrgIdStr = currentOrgId.toString();
                String parentOrgId = orgInfo.get("parentOrgId").toString();
                SucpMapOrgNode orgNode = new SucpMapOrgNode(currentOrgIdStr,orgInfo.get("orgName").toString(),parentOrgId);
                orgNode.setShowIncumbent(true);
                orgNode.setShowSuccessor(true);
                if(HRStringUtils.equals(String.valueOf(orgId),currentOrgIdStr)){
                    targetNode=orgNode;
                    // When the target is the root org, its parent id is forced to "0", which marks
                    // it as the top of the map.
                    if(rootOrgId==currentOrgId){
                        targetNode.setParentId("0");
                    }
                }
                nodeAllMap.put(currentOrgIdStr,orgNode);
                List<String> nodeChildren = nodeGroupMap.computeIfAbsent(parentOrgId, list -> new ArrayList<>());
                nodeChildren.add(currentOrgIdStr);
            }
            // Linking runs only after every row has a node, so a child row that comes before its
            // parent still gets attached. A parent id outside the fetched set, such as the
            // target's own parent, is logged and skipped. That is why the target ends up as the
            // top of the built tree.
            for (Map.Entry<String, List<String>> entry : nodeGroupMap.entrySet()) {
                String parentOrgId = entry.getKey();
                SucpMapOrgNode parentNode = nodeAllMap.get(parentOrgId);
                if(parentNode==null){
                    LOGGER.info("parentOrgId:{}",parentOrgId);
                    continue;
                }
                for (String childId : entry.getValue()) {
                    SucpMapOrgNode node = nodeAllMap.get(childId);
                    if(node==null){
                        LOGGER.info("childId:{}",childId);
                        continue;
                    }
                    // Example: rows A(parent P), B(parent A), C(parent A) give {P:[A], A:[B,C]}. P
                    // has no node and is skipped, and A receives B and C as sub-orgs.
                    parentNode.getSubOrgs().add(node);
                }
            }
            LOGGER.info("End getOrgNode");
            // The list comes from HashMap values, so its order is unspecified. It is the input
            // expected by the key-position loaders.
            Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> sucpMapOrgNodeListTuple = Tuple.create(targetNode, new ArrayList<>(nodeAllMap.values()));
            LOGGER.info("sucpMapOrgNodeListTuple:{}",sucpMapOrgNodeListTuple);
            return sucpMapOrgNodeListTuple;
        }
        LOGGER.info("orgId:{}",orgId);
        return Tuple.create(null,null);
    }

    /**
     * Attaches each org's key positions to its node in full detail: every incumbent with labor
     * type and service length, every successor with recommendation source and position name.
     * Returns every KeyPositionInfo created, or null when there are no nodes or no key positions
     * for their orgs.
     */
    public List<KeyPositionInfo> loadKeyPositionInfo(List<SucpMapOrgNode> orgNodes){
        if(CollectionUtils.isEmpty(orgNodes)){
            return null;
        }
        LOGGER.info("Start loadKeyPositionInfo");
        // Node ids are parsed to long. If two nodes share an id, the later node is kept.
        Map<Long, SucpMapOrgNode> nodeOrgMap = orgNodes.stream().collect(Collectors.toMap(node -> SucpObjectUtils.getLongValOfObject(node.getId()), node -> node,(oldV,newV)->newV));
        Map<Long,List<DynamicObject>> keyPosDyMap=IKeyPositionApplicationService.getInstance().queryWithoutGroupByOrgId(nodeOrgMap.keySet(),
                "id,name,adminorg,succount,mulpos.fbasedataid,muljob.fbasedataid");
        if(CollectionUtils.isEmpty(keyPosDyMap)){
            return null;
        }
        // Maps a referenced position id to its key-position id. If two key positions reference the
        // same position, the later put wins, so that position's incumbents go only to the later
        // key position.
        Map<Long,Long> posIdMap=Maps.newHashMapWithExpectedSize(16);
        Map<Long,Long> jobIdMap=Maps.newHashMapWithExpectedSize(16);
        List<KeyPositionInfo> keyPositionInfos = Lists.newArrayListWithExpectedSize(keyPosDyMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : keyPosDyMap.entrySet()) {
            Long adminorgId = entry.getKey();
            SucpMapOrgNode orgNode = nodeOrgMap.get(adminorgId);
            LOGGER.info("adminorgId:{}, orgNode: {}",adminorgId,orgNode);
            // Summed per org. Example: key positions with succount 2 and 3 give the node a
            // succount of 5, and the setter replaces any earlier value.
            int succountOrg=0;
            for (DynamicObject keyPosDy : entry.getValue()) {
                Long id=keyPosDy.getLong("id");
                KeyPositionInfo keyPositionInfo = new KeyPositionInfo(keyPosDy.getString("id"),keyPosDy.getString("name"),keyPosDy.getString("number"),keyPosDy.getInt("succount"));
                orgNode.getSucpTargetInfo().add(keyPositionInfo);
                keyPositionInfos.add(keyPositionInfo);
                succountOrg+=keyPosDy.getInt("succount");
                // Multi-select entries whose fbasedataid is null are dropped before the emptiness
                // checks below.
                List<DynamicObject> mulpos = keyPosDy.getDynamicObjectCollection("mulpos").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).collect(Collectors.toList());
                List<DynamicObject> muljob = keyPosDy.getDynamicObjectCollection("muljob").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).collect(Collectors.toList());
                // positions take precedence; jobs are only used when no position is set
                if(!CollectionUtils.isEmpty(mulpos)){
                    mulpos.forEach((dy)->{
                        posIdMap.put(dy.getLong("id"), id);
                    });
                }else if(!CollectionUtils.isEmpty(muljob)){
                    muljob.forEach(dy->{
                        jobIdMap.put(dy.getLong("id"), id);
                    });
                }
            }
            orgNode.setSuccount(succountOrg);
        }
        // Keyed by key-position id. This is the map both incumbent loads and the echelon load use
        // to find their target.
        Map<Long, KeyPositionInfo> keyPosMap = keyPositionInfos.stream().collect(Collectors.toMap(info -> SucpObjectUtils.getLongValOfObject(info.getId()), info -> info,(oldV,newV)->newV));
        // A key position feeds only posIdMap or jobIdMap, never both, so running the two loads in
        // turn adds no incumbent twice through the same key position.
        loadIncumbentInfo("position",posIdMap,keyPosMap);
        loadIncumbentInfo("job",jobIdMap,keyPosMap);
        loadEchelonInfo(keyPosMap);
        LOGGER.info("End loadKeyPositionInfo");
        return keyPositionInfos;
    }

    /**
     * Queries the employee assignments for every id in posIdMap, of type posType, and adds one
     * IncumbentInfo per assigned employee to the owning key position. It then enriches those
     * incumbents with labor relation type and service length through two batch queries. It returns
     * early when there are no ids or no employees.
     */
    private void loadIncumbentInfo(String posType,Map<Long,Long> posIdMap,Map<Long, KeyPositionInfo> keyPosMap){
        LOGGER.info("Start loadIncumbentInfo;posType:{}",posType);
        if(CollectionUtils.isEmpty(posIdMap)){
            LOGGER.warn("End loadIncumbentInfo, posIdMap is empty");
            return;
        }
        String lightSelectProp="id,employee.id,employee.name,employee.empnumber,employee.headsculpture";
        Map<Long, List<DynamicObject>> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelLightweight(posType, new ArrayList<>(posIdMap.keySet()), lightSelectProp);
        Map<Long,IncumbentInfo> employeeIdIncumbentMap=Maps.newHashMapWithExpectedSize(incumbentRpcInfos.size());
        List<Long> employeeIds=Lists.newArrayListWithExpectedSize(incumbentRpcInfos.size());
        // Each key is a position or job id. posIdMap turns it back into a key-position id, and
        // rows with no matching KeyPositionInfo are ignored.
        incumbentRpcInfos.forEach((key,value)->{
            Long keyPosId = posIdMap.get(key);
            KeyPositionInfo keyPositionInfo = keyPosMap.get(keyPosId);
            if (keyPositionInfo == null) {
                return;
            }
            for (DynamicObject empPosPrgRel : value) {
                long employeeId = empPosPrgRel.getLong("employee.id");
                // Rows without an employee carry id 0 and are skipped.
                if(employeeId==0){
                    continue;
                }
                IncumbentInfo incumbentInfo = employeeIdIncumbentMap.getOrDefault(employeeId, new IncumbentInfo(String.valueOf(employeeId),
                        SucpObjectUtils.getStringValOfObject(empPosPrgRel.get("employee.name")),
                        SucpObjectUtils.getStringValOfObject(empPosPrgRel.get("employee.empnumber")),
                        HRImageUrlUtil.getImageFullUrl(SucpObjectUtils.getStringValOfObject(empPosPrgRel.get("employee.headsculpture")))));
                incumbentInfo.setEmployeeId(String.valueOf(employeeId));
                employeeIds.add(employeeId);
                // An employee with several assignments shares one IncumbentInfo, so the
                // enrichment below reaches every key position that lists the employee.
                employeeIdIncumbentMap.put(employeeId,incumbentInfo);
                keyPositionInfo.getIncumbents().add(incumbentInfo);
            }
        });
        if(CollectionUtils.isEmpty(employeeIds)){
            LOGGER.warn("End loadIncumbentInfo, no incumbents found");
            return;
        }
        // Queried once for all employee ids. Employees missing from the result keep no labor
        // relation type.
        Map<Long,String> laborrelTypeMap=ExternalDataService.queryLaborrelTypeByEmployeeIds(employeeIds);
        laborrelTypeMap.forEach((employeeId,laborreltypeName)->{
            IncumbentInfo incumbentInfo = employeeIdIncumbentMap.get(employeeId);
            if(incumbentInfo!=null){
                incumbentInfo.setLaborreltype(laborreltypeName);
            }
        });

        Map<Long, DynamicObject> perserlenMap = ExternalDataService.getPerserlenMap(employeeIds);
        employeeIdIncumbentMap.forEach((employeeId,incumbentInfo)->{
            DynamicObject hrpiEmpentrel = perserlenMap.get(employeeId);
            if(hrpiEmpentrel!=null){
                // Service years are rounded to one decimal, half up. Example: 3.25 becomes 3.3 and
                // 3.24 becomes 3.2, because BigDecimal.valueOf works from the double's shortest
                // decimal form.
                BigDecimal bigDecimal = BigDecimal.valueOf(SucpObjectUtils.getDoubleValOfObject(hrpiEmpentrel.get("comserviceyear")));
                incumbentInfo.setServicelen(bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
            }
        });
        LOGGER.info("End loadIncumbentInfo, incumbent count:{}",employeeIdIncumbentMap.size());
    }

    /**
     * Adds successors to each key position in keyPosMap. One EchelonInfo is created per readiness
     * level from listReady, each holding the echelon persons at that level. Each person gets a
     * recommendation source from the bill-and-candidate chain and, afterwards, a position name
     * from their primary assignment. Key positions with no echelon records get no levels at all.
     */
    private void loadEchelonInfo(Map<Long, KeyPositionInfo> keyPosMap) {
        ReadyApplicationService readyApplicationService = new ReadyApplicationService();
        LOGGER.info("Start loadEchelonInfo");
        DynamicObject[] echelonDyArr = EchelonApplicationService.getInstance().queryByTargetIds(keyPosMap.keySet(), "id,name,employee,sucptarget,ready,recsource");
        if (echelonDyArr==null||echelonDyArr.length == 0) {
            return;
        }
        // Groups echelon records by the key position they target.
        Map<Long,List<DynamicObject>> echelonMap = Arrays.stream(echelonDyArr).collect(Collectors.groupingBy(dy -> dy.getLong("sucptarget.id")));
        Set<Long> employeeIdList = Arrays.stream(echelonDyArr).map(o -> o.getLong("employee.id")).collect(Collectors.toSet());
        Set<Long> echelonIdList = Arrays.stream(echelonDyArr).map(o -> o.getLong("id")).collect(Collectors.toSet());
        EchelonBillApplicationService echelonBillApplicationService = new EchelonBillApplicationService();
        // Loads only bills with billstatus "C" for these echelons, then follows them to candidates
        // to find each person's recommendation source.
        DynamicObjectCollection bills = echelonBillApplicationService.query("id,echelon,auditdate", new QFilter[]{new QFilter("echelon","in",echelonIdList),new QFilter("billstatus","=","C")});
        // One bill per echelon id; when several match, the last one wins.
        Map<Long, DynamicObject> billMap = bills.stream().collect(Collectors.toMap(dy->dy.getLong("echelon.id"),dy->dy,(oldv,newv)->newv));
        Set<Long> billIdList = bills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        CandidateApplicationService candidateApplicationService = new CandidateApplicationService();
        DynamicObject[] candidates = candidateApplicationService.qfilterQuerys("id,bill,employee,recsource,createtime", new QFilter[]{new QFilter("bill", "in", billIdList)});
        // One candidate per bill id. Rows with bill 0 are dropped, and duplicates keep the last
        // row.
        Map<Long, DynamicObject> candidateMap = Stream.of(candidates).filter(dy->dy.getLong("bill")!=0L).collect(Collectors.toMap(dy->dy.getLong("bill"),dy->dy,(oldv,newv)->newv));
        Map<Long,DynamicObject> successorMap = SuccessorApplicationService.getInstance().queryByEmployeeIds(employeeIdList, "id,employee,employee.headsculpture");
        List<EchelonPerson> echelonPersonList = Lists.newArrayListWithExpectedSize(echelonMap.size());
        // Levels are listed once and reused for every key position. Their array order fixes the
        // order of the successors list.
        DynamicObject[] readyDyArr = readyApplicationService.listReady();
        for (Map.Entry<Long, List<DynamicObject>> entry : echelonMap.entrySet()) {
            Long key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            KeyPositionInfo keyPositionInfo = keyPosMap.get(key);
            // The sort by ready.index only orders records inside each group. Lookups go by ready
            // id in the listReady loop, so group order does not matter.
            Map<Long,List<DynamicObject>> echelonPersonMap=value.stream().sorted(Comparator.comparing(dy->dy.getInt("ready.index")))
                    .collect(Collectors.groupingBy(dy->dy.getLong("ready.id"),LinkedHashMap::new,Collectors.toList()));
            // Every level yields an EchelonInfo even when nobody is at it, so each key position
            // with echelon records gets the full set of levels.
            Arrays.stream(readyDyArr).forEach(ready->{
                EchelonInfo echelonInfo=new EchelonInfo(ready.getString("id"),ready.getString("index"),ready.getString("name"));
                keyPositionInfo.getSuccessors().add(echelonInfo);
                List<DynamicObject> successorList = echelonPersonMap.get(ready.getLong("id"));
                if(successorList==null||successorList.isEmpty()){
                    return;
                }
                for (DynamicObject echelonPersonDyn : successorList) {
                    // Stays empty when the echelon has no bill or the bill has no candidate.
                    String recsourceName = "";
                    Long employeeId = echelonPersonDyn.getLong("employee.id");
                    Long echelonId = echelonPersonDyn.getLong("id");
                    // the recommendation source comes from the candidate of the approved echelon bill
                    DynamicObject billDy = billMap.get(echelonId);
                    if(Objects.nonNull(billDy)){
                        DynamicObject canDy = candidateMap.get(billDy.getLong("id"));
                        if (Objects.nonNull(canDy)) {
                            recsourceName = canDy.getString("recsource.name");
                        }
                    }
                    EchelonPerson employee = new EchelonPerson(employeeId.toString(),recsourceName);
                    // When no successor record exists, the person carries only the echelon's
                    // employee id and the recommendation source.
                    DynamicObject successor = successorMap.get(employeeId);
                    if (successor!=null){
                        employee.setEmployeeId(successor.getString("employee.id"));
                        employee.setHeadimage(HRImageUrlUtil.getImageFullUrl(successor.getString("employee.headsculpture")));
                        employee.setName(successor.getString("employee.name"));
                        employee.setNumber(successor.getString("employee.empnumber"));
                    }
                    echelonInfo.getEchelonPerson().add(employee);
                    // Collected across all key positions so the primary assignments can be fetched
                    // in a single query afterwards.
                    echelonPersonList.add(employee);
                }
            });
        }
        if (!CollectionUtils.isEmpty(echelonPersonList)) {
            Map<Long, DynamicObject> primaryEmpPosOrgRelMap = ExternalDataService.queryPrimaryEmpPosLightweight(new ArrayList<>(employeeIdList));
            for (EchelonPerson employee : echelonPersonList) {
                // Uses the id currently on the person, which may have been replaced by the
                // successor record's employee.id string above.
                Long employeeId = Long.valueOf(employee.getEmployeeId());
                DynamicObject primaryEmpPosOrgRelDyn = primaryEmpPosOrgRelMap.get(employeeId);
                if (Objects.isNull(primaryEmpPosOrgRelDyn)) {
                    continue;
                }
                // Naming rule: a non-standard primary position gives its position name, and only
                // when there is no position does a job give the job name. A standard position
                // leaves the name unset. Example: position 0 with job 77 shows the job name.
                boolean hasPosition = primaryEmpPosOrgRelDyn.getLong("position.id") != 0L;
                boolean hasJob = primaryEmpPosOrgRelDyn.getLong("job.id") != 0L;
                if (hasPosition && !primaryEmpPosOrgRelDyn.getBoolean("position.isstandardpos")) {
                    employee.setPositionName(primaryEmpPosOrgRelDyn.getString("position.name"));
                } else if (!hasPosition && hasJob) {
                    employee.setPositionName(primaryEmpPosOrgRelDyn.getString("job.name"));
                }
            }
        }
        LOGGER.info("End loadEchelonInfo");
    }

    /**
     * Parses the sucp parameter "mapleveldefault" as an int. The parameter must be set and
     * numeric, or the call throws.
     */
    public int getDefaultLevel(){
        return Integer.parseInt(ExternalService.getSystemParam("sucp","mapleveldefault").toString());
    }

    /**
     * Returns the sucp parameter "lastlevelshowtype" as text. It must be set, or toString throws.
     */
    public String getLastLevelShowType(){
        return ExternalService.getSystemParam("sucp","lastlevelshowtype").toString();
    }

    /**
     * Parses the sucp parameter "maplevelmax" as an int, with the same requirements as the default
     * level.
     */
    public int getMaxLevel(){
        return Integer.parseInt(ExternalService.getSystemParam("sucp","maplevelmax").toString());
    }

    /**
     * Parses the sucp parameter "isshowsuccount" as an int rather than a boolean.
     */
    public int getIsShowSucCount(){
        return Integer.parseInt(ExternalService.getSystemParam("sucp","isshowsuccount").toString());
    }

    /**
     * Follows the same steps as loadKeyPositionInfo but uses the light loaders. Each key position
     * gets at most two incumbents and, per readiness level, at most two successors, plus the full
     * counts. Labor type, service length, recommendation source and position name are never loaded
     * here.
     */
    public List<KeyPositionInfo> loadKeyPositionBaseInfo(List<SucpMapOrgNode> orgNodes){
        if(CollectionUtils.isEmpty(orgNodes)){
            return null;
        }
        LOGGER.info("Start loadKeyPositionBaseInfo");
        Map<Long, SucpMapOrgNode> nodeOrgMap = orgNodes.stream().collect(Collectors.toMap(node -> SucpObjectUtils.getLongValOfObject(node.getId()), node -> node,(oldV,newV)->newV));
        Map<Long,List<DynamicObject>> keyPosDyMap=IKeyPositionApplicationService.getInstance().queryWithoutGroupByOrgId(nodeOrgMap.keySet(),
                "id,name,adminorg,succount,mulpos.fbasedataid,muljob.fbasedataid");
        if(CollectionUtils.isEmpty(keyPosDyMap)){
            return null;
        }
        Map<Long,Long> posIdMap=Maps.newHashMapWithExpectedSize(16);
        Map<Long,Long> jobIdMap=Maps.newHashMapWithExpectedSize(16);
        List<KeyPositionInfo> keyPositionInfos = Lists.newArrayListWithExpectedSize(keyPosDyMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : keyPosDyMap.entrySet()) {
            Long adminorgId = entry.getKey();
            SucpMapOrgNode orgNode = nodeOrgMap.get(adminorgId);
            int succountOrg=0;
            for (DynamicObject keyPosDy : entry.getValue()) {
                Long id=keyPosDy.getLong("id");
                KeyPositionInfo keyPositionInfo = new KeyPositionInfo(keyPosDy.getString("id"),keyPosDy.getString("name"),keyPosDy.getString("number"),keyPosDy.getInt("succount"));
                orgNode.getSucpTargetInfo().add(keyPositionInfo);
                keyPositionInfos.add(keyPositionInfo);
                succountOrg+=keyPosDy.getInt("succount");
                List<DynamicObject> mulpos = keyPosDy.getDynamicObjectCollection("mulpos").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).collect(Collectors.toList());
                List<DynamicObject> muljob = keyPosDy.getDynamicObjectCollection("muljob").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(mulpos)){
                    mulpos.forEach((dy)->{
                        posIdMap.put(dy.getLong("id"), id);
                    });
                }else if(!CollectionUtils.isEmpty(muljob)){
                    muljob.forEach(dy->{
                        jobIdMap.put(dy.getLong("id"), id);
                    });
                }
            }
            orgNode.setSuccount(succountOrg);
        }
        Map<Long, KeyPositionInfo> keyPosMap = keyPositionInfos.stream().collect(Collectors.toMap(info -> SucpObjectUtils.getLongValOfObject(info.getId()), info -> info,(oldV,newV)->newV));
        loadIncumbentInfoLight("position",posIdMap,keyPosMap);
        loadIncumbentInfoLight("job",jobIdMap,keyPosMap);
        loadEchelonInfoLight(keyPosMap);
        LOGGER.info("End loadKeyPositionBaseInfo");
        return keyPositionInfos;
    }

    /**
     * Counts every assigned employee but keeps only the first two as IncumbentInfo. No enrichment
     * queries run.
     */
    private void loadIncumbentInfoLight(String posType,Map<Long,Long> posIdMap,Map<Long, KeyPositionInfo> keyPosMap){
        if(CollectionUtils.isEmpty(posIdMap)){
            return;
        }
        String lightSelectProp="id,employee.id,employee.name,employee.empnumber,employee.headsculpture";
        Map<Long, List<DynamicObject>> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelLightweight(posType, new ArrayList<>(posIdMap.keySet()), lightSelectProp);
        incumbentRpcInfos.forEach((key,value)->{
            Long keyPosId = posIdMap.get(key);
            KeyPositionInfo keyPositionInfo = keyPosMap.get(keyPosId);
            if (keyPositionInfo == null) {
                return;
            }
            // Counts rows with a non-zero employee, whether kept or not.
            int count=0;
            for (DynamicObject empPosPrgRel : value) {
                long employeeId = empPosPrgRel.getLong("employee.id");
                if(employeeId==0){
                    continue;
                }
                count++;
                // all incumbents are counted, but only the first two are kept
                if(keyPositionInfo.getIncumbents().size()<2){
                    IncumbentInfo incumbentInfo = new IncumbentInfo(String.valueOf(employeeId),
                            SucpObjectUtils.getStringValOfObject(empPosPrgRel.get("employee.name")),
                            SucpObjectUtils.getStringValOfObject(empPosPrgRel.get("employee.empnumber")),
                            HRImageUrlUtil.getImageFullUrl(SucpObjectUtils.getStringValOfObject(empPosPrgRel.get("employee.headsculpture"))));
                    incumbentInfo.setEmployeeId(String.valueOf(employeeId));
                    keyPositionInfo.getIncumbents().add(incumbentInfo);
                }
            }
            // Adds to the existing count, so totals accumulate across mapped positions and across
            // the position and job calls. Example: 3 employees on position X and 2 on Y, both
            // mapped to one key position, give a count of 5 with two incumbents listed.
            keyPositionInfo.setIncumbentCount(keyPositionInfo.getIncumbentCount()+count);
        });
    }

    /**
     * Light version of loadEchelonInfo: no bill, candidate or primary-assignment queries. Each
     * readiness level keeps at most two persons but records the full count.
     */
    private void loadEchelonInfoLight(Map<Long, KeyPositionInfo> keyPosMap) {
        LOGGER.info("Start loadEchelonInfoLight");
        ReadyApplicationService readyApplicationService = new ReadyApplicationService();
        DynamicObject[] echelonDyArr = EchelonApplicationService.getInstance().queryByTargetIds(keyPosMap.keySet(), "id,name,employee,sucptarget,ready");
        if (echelonDyArr==null||echelonDyArr.length == 0) {
            return;
        }
        Map<Long,List<DynamicObject>> echelonMap = Arrays.stream(echelonDyArr).collect(Collectors.groupingBy(dy -> dy.getLong("sucptarget.id")));
        Set<Long> employeeIdList = Arrays.stream(echelonDyArr).map(o -> o.getLong("employee.id")).collect(Collectors.toSet());
        Map<Long,DynamicObject> successorMap = SuccessorApplicationService.getInstance().queryByEmployeeIds(employeeIdList, "id,employee,employee.headsculpture");
        DynamicObject[] readyDyArr = readyApplicationService.listReady();
        for (Map.Entry<Long, List<DynamicObject>> entry : echelonMap.entrySet()) {
            Long key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            KeyPositionInfo keyPositionInfo = keyPosMap.get(key);
            Map<Long,List<DynamicObject>> echelonPersonMap=value.stream().sorted(Comparator.comparing(dy->dy.getInt("ready.index")))
                    .collect(Collectors.groupingBy(dy->dy.getLong("ready.id"),LinkedHashMap::new,Collectors.toList()));
            Arrays.stream(readyDyArr).forEach(ready->{
                EchelonInfo echelonInfo=new EchelonInfo(ready.getString("id"),ready.getString("index"),ready.getString("name"));
                keyPositionInfo.getSuccessors().add(echelonInfo);
                List<DynamicObject> successorList = echelonPersonMap.get(ready.getLong("id"));
                if(successorList==null||successorList.isEmpty()){
                    return;
                }
                // Set before the cap is applied, so it reflects every person at the level.
                // Example: 5 successors give a count of 5 with two persons listed.
                echelonInfo.setEchelonPersonCount(successorList.size());
                // only the first two successors of each readiness level are loaded
                int count=0;
                for (DynamicObject echelonPersonDyn : successorList) {
                    if(count>=2){
                        // Returns from the lambda for this level only, so processing moves on to
                        // the next readiness level.
                        return;
                    }
                    Long employeeId = echelonPersonDyn.getLong("employee.id");
                    // The recommendation source is always empty in the light view.
                    EchelonPerson employee = new EchelonPerson(employeeId.toString(),"");
                    DynamicObject successor = successorMap.get(employeeId);
                    if (successor!=null){
                        employee.setEmployeeId(successor.getString("employee.id"));
                        employee.setHeadimage(HRImageUrlUtil.getImageFullUrl(successor.getString("employee.headsculpture")));
                        employee.setName(successor.getString("employee.name"));
                        employee.setNumber(successor.getString("employee.empnumber"));
                    }
                    echelonInfo.getEchelonPerson().add(employee);
                    count++;
                }
            });
        }
        LOGGER.info("End loadEchelonInfoLight");
    }

    /**
     * Loads one key position by id with the full loaders and derives its counts from the loaded
     * lists. Returns null when no key position has that id.
     */
    public KeyPositionInfo loadKeyPositionDetail(long keyPositionId) {
        LOGGER.info("Start loadKeyPositionDetail, keyPositionId:{}",keyPositionId);
        DynamicObject[] keyPosDyArr=IKeyPositionApplicationService.getInstance().qfilterKeyPosQuery("id,name,adminorg,succount,mulpos.fbasedataid,muljob.fbasedataid",
                new QFilter[]{new QFilter("id","=",keyPositionId)});
        if(HRArrayUtils.isEmpty(keyPosDyArr)){
            LOGGER.warn("loadKeyPositionDetail: keyPosition not found, id:{}",keyPositionId);
            return null;
        }
        // The filter is on id, so only the first row is used.
        DynamicObject keyPosDy=keyPosDyArr[0];
        KeyPositionInfo keyPositionInfo = new KeyPositionInfo(keyPosDy.getString("id"),keyPosDy.getString("name"),keyPosDy.getString("number"),keyPosDy.getInt("succount"));
        Map<Long,Long> posIdMap=Maps.newHashMapWithExpectedSize(16);
        Map<Long,Long> jobIdMap=Maps.newHashMapWithExpectedSize(16);
        Long id=keyPosDy.getLong("id");
        List<DynamicObject> mulpos = keyPosDy.getDynamicObjectCollection("mulpos").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).collect(Collectors.toList());
        List<DynamicObject> muljob = keyPosDy.getDynamicObjectCollection("muljob").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).collect(Collectors.toList());
        // Same rule as the map loaders: positions are used when present, jobs otherwise.
        if(!CollectionUtils.isEmpty(mulpos)){
            mulpos.forEach((dy)->{
                posIdMap.put(dy.getLong("id"), id);
            });
        }else if(!CollectionUtils.isEmpty(muljob)){
            muljob.forEach(dy->{
                jobIdMap.put(dy.getLong("id"), id);
            });
        }
        // A single-entry map, so the shared loaders can be reused unchanged for one key position.
        Map<Long, KeyPositionInfo> keyPosMap = Maps.newHashMapWithExpectedSize(1);
        keyPosMap.put(id, keyPositionInfo);
        loadIncumbentInfo("position",posIdMap,keyPosMap);
        loadIncumbentInfo("job",jobIdMap,keyPosMap);
        loadEchelonInfo(keyPosMap);
        // The full loaders never set counts, so they are derived here from the list sizes.
        // Example: three incumbents give an incumbent count of 3.
        keyPositionInfo.setIncumbentCount(keyPositionInfo.getIncumbents().size());
        // Every level from listReady is counted, so levels with nobody at them get 0.
        for (EchelonInfo echelon : keyPositionInfo.getSuccessors()) {
            echelon.setEchelonPersonCount(echelon.getEchelonPerson().size());
        }
        LOGGER.info("End loadKeyPositionDetail, keyPositionId:{}",keyPositionId);
        return keyPositionInfo;
    }

}
