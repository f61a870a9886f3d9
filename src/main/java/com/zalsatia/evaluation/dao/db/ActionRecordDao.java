package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.record.ActionRecord;
import com.zalsatia.evaluation.entity.record.ChildRecord;
import com.zalsatia.evaluation.entity.record.ChildWeekRecord;
import com.zalsatia.evaluation.entity.record.ParentRecord;
import com.zalsatia.evaluation.entity.record.ParentWeekRecord;

import java.util.List;

/**
 * 记录亲子观察录数据访问接口
 * 
 * @param type
 *          行为记录具体类型：
 *          <p>
 *          【父母】1.紧紧抱了我一下、2.拍拍我的头、3.摸摸我的头、4.我违规了就批评我、5.我有进步就表扬我、6.帮我梳头或者扎小辫
 * <p>
 *          【孩子】1.紧紧抱着父母、2.摸父母的脸、3.让父母帮助自己、4.跟父母说话或唱歌、5.让父母在家照顾自己、6.陪我一起在家玩游戏
 *          <p>
 *          7.陪我一起画画等手工活动、8.陪我一起听音乐、9.在父母怀里撒娇或在父母面前淘气、10.像朋友一样和爸爸妈妈相互拍拍、11.走近父母、12.搂住父母
 * 
 */
public interface ActionRecordDao {

	/**
	 * 添加亲子行为记录
	 * 
	 * @param parentRecord
	 *          float num; // 行为记录次数 Date record_date; // 记录时间 Integer isUpload; // 是否上传，0:未上传,
	 *          1:已上传 Long baby_id; // 宝宝id Integer typeCode; // 行为记录具体类型
	 * @return
	 */
	public boolean addParentRecord(ParentRecord parentRecord);

	/**
	 * 修改父母行为参数
	 * 
	 * @param parentRecord
	 *          Float num; // 行为记录次数 int isUpload; // 是否上传，0:未上传,
	 *          1:已上传 float record_id; // 记录id
	 * @return
	 */
	public boolean updateParentRecord(ParentRecord parentRecord);

	/**
	 * 修改父母行为记录状态：已上传 status = 1
	 * 
	 * @param baby_id
	 * @return
	 */
	public boolean updateParentRecordStatus(Long baby_id);

	/**
	 * 查找父母亲子行为记录
	 * 
	 * @param baby_id
	 *          ,typeId
	 * @return
	 */
	public List<ParentRecord> findParentRecords(Long baby_id, Integer typeId);

	/**
	 * 查询父母亲子行为当前周记录
	 * 
	 * @param typeId
	 *          ,baby_id
	 * @return
	 */
	public ParentWeekRecord findParentRecordsByWeek(Long baby_id,
			Integer typeId, String startDate, String endDate);

	/**
	 * 查询父母行为按日期分组的记录
	 * 
	 * @param baby_id
	 * @return
	 */
	public ParentRecord findParentRecordsByDate(Long baby_id,
			Integer typeId, String date);

	/**
	 * 查询父母未上传的行为记录
	 * 
	 * @param baby_id
	 * @return
	 */
	public List<ParentRecord> findParentRecordsNotUpload(Long baby_id);

	/**
	 * 按行为类目查询家长行为记录次数，用于首页显示
	 * 
	 * @param type
	 * @return
	 */
	public int findParentRecordCounts(Long baby_id, Integer type);

	/**
	 * 添加孩子行为记录
	 * 
	 * @param childRecord
	 *          float num; // 行为记录次数 Date record_date; //记录时间 Integer isUpload; // 是否上传，0:未上传,
	 *          1:已上传 Long baby_id; // 宝宝id Integer typeCode;// 行为记录具体类型
	 * @return
	 */
	public boolean addChildRecord(ChildRecord childRecord);

	/**
	 * 修改孩子行为参数
	 * 
	 * @param childRecord
	 *          Float num; // 行为记录次数 int isUpload; // 是否上传，0:未上传, 1:已上传 float record_id;
	 *          // 记录id
	 * @return
	 */
	public boolean updateChildRecord(ChildRecord childRecord);

	/**
	 * 修改孩子行为记录状态：已上传 status = 1
	 * 
	 * @param baby_id
	 * @return
	 */
	public boolean updateChildRecordStatus(Long baby_id);

	/**
	 * 查找孩子亲子行为记录
	 * 
	 * @param baby_id
	 *          ,type
	 * @return
	 */
	public List<ChildRecord> findChildRecords(Long baby_id, Integer type);

	/**
	 * 查询孩子亲子行为当前周记录
	 * 
	 * @param type
	 *          ,baby_id
	 * @return
	 */
	public ChildWeekRecord findChildRecordsByWeek(Long baby_id, Integer type,
			String startDate, String endDate);

	/**
	 * 查询孩子行为按日期分组的记录
	 * 
	 * @param baby_id
	 *          ,typeId
	 * @return
	 */
	public ChildRecord findChildRecordsByDate(Long baby_id, Integer typeId,
			String cur_date);

	/**
	 * 查询孩子未上传的行为记录
	 * 
	 * @param baby_id
	 * @return
	 */
	public List<ChildRecord> findChildRecordsNotUpload(Long baby_id);

	/**
	 * 按行为类目查询孩子行为记录次数，用于首页显示
	 * 
	 * @param type
	 * @return
	 */
	public int findChildRecordCounts(Long baby_id, Integer type);

	/**
	 * 按月查找有记录的日期
	 * @param baby_id
	 * @param type
	 * @return
	 */
	public List<ActionRecord> findChildRecordsByDay(Long baby_id, Integer type);

}
