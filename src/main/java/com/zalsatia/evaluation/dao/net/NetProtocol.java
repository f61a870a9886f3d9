/*
 * Wraps each server endpoint the app calls in one blocking method that builds a form map, POSTs
 * it, and reads a JSON reply whose integer "f" equals 1 on success. On any other "f", the server
 * text in "m" is trimmed, mapped through ErrorList to a string resource and shown with toast.
 * Successful replies often write through to UserState (ids, session key and token, sync
 * breakpoints) or to the local DAOs. Logins and setPassword store the "u", "sk" and "st" values
 * that later authenticated calls read back from UserState. Failures are reported by the return
 * value: false, null, -1 or an empty list.
 */
package com.zalsatia.evaluation.dao.net;

import android.content.Context;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.BabyDao;
import com.zalsatia.evaluation.dao.db.UserDao;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UpdateAndDownloadDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.entity.record.ChildRecord;
import com.zalsatia.evaluation.entity.record.ParentRecord;
import com.zalsatia.evaluation.entity.score.Level1Item;
import com.zalsatia.evaluation.utils.DTLogger;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.ErrorList;
import com.zalsatia.evaluation.utils.FormFile;
import com.zalsatia.evaluation.utils.SocketHttpRequester;
import com.zalsatia.evaluation.utils.UserState;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method catches its own exceptions and returns a default, so callers see only the return
 * value and any toast. mContext, parserJson and toast come from BaseProtocol;
 * HttpReq.sendPOSTRequest returns the response stream these methods parse.
 */
public class NetProtocol extends BaseProtocol {

	public NetProtocol(Context con) {
		super(con);
	}

	/**
	 * Creates a temporary account and baby before the user signs up. On success the returned
	 * tmp_uid and tmp_bid are stored both as the active user and baby and as the temporary ids,
	 * and a placeholder baby row is added locally.
	 */
	public boolean tmpRegister(String deviceId, int gender, Long birthday) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/tmp_reg";

		HashMap<String, String> params = new HashMap<>();
		params.put("d", deviceId);
		params.put("sex", String.valueOf(gender));
		params.put("bd", String.valueOf(birthday));
		params.put("pf", "1"); // device flag
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						int tmp_uid = backJson.getInt("tmp_uid");
						int tmp_bid = backJson.getInt("tmp_bid");
						// Writing the temporary ids into the regular user and current-baby slots
						// lets later calls that read getUserId or getCurBabyId work before a real
						// login exists.
						UserState.setUserId((long) tmp_uid, mContext);
						UserState.setCurBabyId((long) tmp_bid, mContext);
						UserState.setTmp_uId((long) tmp_uid, mContext);
						UserState.setTmp_bId((long) tmp_bid, mContext);
						// The creation time is in seconds (currentTimeMillis / 1000), matching the
						// second-based timestamps sent elsewhere in this class. The int ids from
						// the reply are widened to Long for the entity.
						Baby baby = new Baby(Long.valueOf(tmp_bid), "宝宝",
								birthday, "", Long.valueOf(tmp_uid),
								Integer.valueOf(gender),
								System.currentTimeMillis() / 1000L,
								Integer.valueOf(0));
						BabyDao babyDao = new BabyDaoImpl(mContext);
						babyDao.addTempBaby(baby);
						result = true;
					} else {
						// Failure path shared by every method: the server code in "m" is trimmed,
						// turned into a string resource id by ErrorList, then resolved and
						// toasted. The result stays false.
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
						result = false;
					}
				}
			}
		} catch (final Exception e) {
			// Covers network, parsing and JSON-key errors alike, such as a reply without
			// "tmp_uid". The user sees the generic failure toast and the method returns false.
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;

	}

	/**
	 * Posts to the same endpoint as tmpRegister with a fixed "sex" value and the current time in
	 * seconds as "bd". Nothing from the reply is stored locally; only the "f" flag decides the
	 * result.
	 */
	public boolean setDeviceToken(String deviceId) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/tmp_reg";

		HashMap<String, String> params = new HashMap<>();
		params.put("device_id", deviceId);
		params.put("sex", "2");
		params.put("bd", String.valueOf(System.currentTimeMillis() / 1000L));
		params.put("pf", "1");// device flag
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
						result = false;
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	/**
	 * Uploads one level-2 assessment for a temporary user and returns the server's result_id, or
	 * -1 on any failure. The rows payload is built with level 1, so only one second-level group is
	 * sent.
	 */
	public int tmpPostLevel2(Integer groupId, Long tmpUid, Long tmpBid,
			Level1Item data) {
		int result_id = -1;
		String path = "http://203.0.113.10/index.php/evaluation/tmp_post";

		HashMap<String, String> params = new HashMap<>();
		params.put("group_id", String.valueOf(groupId));
		params.put("tmp_uid", String.valueOf(tmpUid));
		params.put("tmp_bid", String.valueOf(tmpBid));

		// rows and all are built before the try, so an exception while building them is not caught
		// by this method's handler and reaches the caller.
		String rows = createSubmitDataJson(1, data).toString();
		params.put("rows", rows);

		String all = createEachContentJson(data).toString();
		params.put("all", all);
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					int flag = backJson.getInt("f");
					if (flag == 1) {
						// These three values are read and discarded, but getInt throws when a key
						// is missing. A reply lacking any of them therefore falls into the catch
						// and returns -1.
						backJson.getInt("tmp_uid");
						backJson.getInt("tmp_bid");
						backJson.getInt("level");

						result_id = backJson.getInt("result_id");
						UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
								mContext);
						// The whole reply is handed to the DAO so it can record the submitted
						// level-2 result under the group and temporary baby ids.
						updateAndDownloadDaoImpl.jsonSubmitLevel2Data(groupId,
								tmpBid, backJson);
					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			result_id = -1;
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result_id;
	}

	/**
	 * Same flow as tmpPostLevel2 but for a level-1 assessment. rows carries the full tree with
	 * code scores, built with level 0, and the reply is stored through jsonSubmitData instead.
	 */
	public int tmpPostLevel1(Integer groupId, Long tmpUid, Long tmpBid,
			Level1Item data) {
		int result_id = -1;
		String path = "http://203.0.113.10/index.php/evaluation/tmp_post";

		HashMap<String, String> params = new HashMap<>();
		params.put("group_id", String.valueOf(groupId));
		params.put("tmp_uid", String.valueOf(tmpUid));
		params.put("tmp_bid", String.valueOf(tmpBid));

		String rows = createSubmitDataJson(0, data).toString();
		params.put("rows", rows);

		String all = createEachContentJson(data).toString();
		params.put("all", all);

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					int flag = backJson.getInt("f");
					if (flag == 1) {
						backJson.getInt("tmp_uid");
						backJson.getInt("tmp_bid");
						backJson.getInt("level");

						result_id = backJson.getInt("result_id");

						UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
								mContext);
						// The temporary baby id keys the locally stored result, the same id the
						// temporary account was registered with.
						updateAndDownloadDaoImpl.jsonSubmitData(groupId, tmpBid, backJson);
					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			result_id = -1;
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result_id;
	}

	/**
	 * Sends the phone number and app id to start registration. It returns true only when the
	 * server answers with f == 1, and nothing is stored locally.
	 */
	public boolean register(String telNumber, int appId) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/reg";

		HashMap<String, String> params = new HashMap<>();
		params.put("m", telNumber);
		params.put("app_id", String.valueOf(appId));

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;

					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
						result = false;
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	/**
	 * Verifies the registration code. It returns the server's "vp" value, or null when the request
	 * fails or is rejected.
	 */
	public Integer regAuth(String telNumber, String psword) {
		String path = "http://203.0.113.10/index.php/evaluation/reg_auth";
		Integer vp = null;
		HashMap<String, String> params = new HashMap<>();
		params.put("m", telNumber);
		params.put("p", psword);
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						// vp is also saved in UserState because setPassword reads it back from
						// there rather than taking it as a parameter, so this call must succeed
						// first.
						vp = backJson.getInt("vp");
						UserState.setVp(vp, mContext);
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return vp;

	}

	/**
	 * 
	 * set login password
	 * 
	 */
	public boolean setPassword(String telNumber, String password) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/setpwd";
		HashMap<String, String> params = new HashMap<>();
		params.put("m", telNumber);
		params.put("pwd", password);
		// vp comes from the earlier regAuth call, and "d" is the device id kept in UserState.
		params.put("vp", String.valueOf(UserState.getVp(mContext)));
		params.put("d", UserState.getEquipmentId(mContext));

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						// Storing user id, session key and session token here lets the user
						// proceed without a separate signin. Unlike signin, the login status is
						// not changed.
						UserState.setUserId(backJson.getLong("u"), mContext);
						UserState.setsKey(backJson.getString("sk"), mContext);
						UserState.setsToken(backJson.getInt("st"), mContext);
						result = true;
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}

		return result;
	}

	/**
	 * Logs in with phone and password and stores the session triple that every authenticated
	 * request sends as "u", "sk" and "st".
	 */
	public boolean signin(String telNumber, String psword) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/signin";
		HashMap<String, String> params = new HashMap<>();
		params.put("m", telNumber);
		params.put("p", psword);
		params.put("d", UserState.getEquipmentId(mContext));// 设备id
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						UserState.setUserId(backJson.getLong("u"), mContext);
						UserState.setsKey(backJson.getString("sk"), mContext);
						UserState.setsToken(backJson.getInt("st"), mContext);
						// Status records which login path produced the session, so it can be told
						// apart from the Weibo login below.
						UserState.setStatus(UserState.OTHER_LOGIN, mContext);
						result = true;
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}

		return result;

	}

	/**
	 * Exchanges a Weibo token for a session on the server and stores the same session fields as
	 * signin, marked with the Weibo login status.
	 */
	public boolean sinaWeiboLogin(String access_token) {

		boolean result = false;
		String path = "http://203.0.113.10/index.php/callback/index";
		HashMap<String, String> params = new HashMap<>();

		params.put("code", access_token);// 取得的weibo认证id
		params.put("type", "sina"); // 登录类别
		params.put("from_id", "2");
		// Filled with whatever DTUtils.getRandomStr returns, not with a real avatar address.
		params.put("avatar_url", DTUtils.getRandomStr());

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					int flag = backJson.getInt("f");
					if (flag == 1) {
						// This endpoint names the user id "uid", while signin and setPassword read
						// "u".
						UserState
								.setUserId(backJson.getLong("uid"), mContext);
						UserState.setsKey(backJson.getString("sk"), mContext);
						UserState.setsToken(backJson.getInt("st"), mContext);
						UserState.setStatus(UserState.SINA_WEIBO_LOGIN, mContext);
						result = true;
					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}

		return result;
	}

	/**
	 * Incremental download of server data. The stored breakpoint is sent, changes are applied
	 * locally, and the breakpoint then moves to the server's "time".
	 */
	public boolean sync() {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/sync";

		HashMap<String, String> params = new HashMap<>();
		params.put("bt", "" + UserState.getBt(mContext));// 断点
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						JSONObject rs = null;
						// A missing or null "rs" is not an error; the sync still succeeds and the
						// breakpoint still advances, with nothing written locally.
						if (!backJson.isNull("rs")) {
							try {
								rs = backJson.getJSONObject("rs");

							} catch (final Exception e) {
								e.printStackTrace();
							}
						} else {
							DTLogger.d("back rs==null");
						}

						if (rs != null) {
							UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
									mContext);
							// Applies the downloaded records to the local database before the
							// breakpoint moves. If this throws, the catch below skips setBt, so
							// the next sync asks for the same range again.
							updateAndDownloadDaoImpl.download(rs);
						} else {
							DTLogger.d("syn rs == null");
						}

						// "time" is required. If it is absent, getLong throws after the download
						// has already been applied, and the method returns false without moving
						// the breakpoint.
						UserState.setBt(backJson.getLong("time"), mContext);// 断点
						result = true;
					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;

	}

	/**
	 * Authenticated counterpart of tmpPostLevel1. It uses the signed-in session and a real baby
	 * id, returns result_id, and returns -1 on failure or rejection.
	 */
	public int submitLevel1Data(Integer groupId, Long bid, final Level1Item data) {
		int result_id = -1;
		String path = "http://203.0.113.10/index.php/evaluation/post";

		HashMap<String, String> params = new HashMap<>();

		// The session triple read from UserState, as stored by signin, setPassword or
		// sinaWeiboLogin.
		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));

		params.put("group_id", String.valueOf(groupId));
		params.put("bid", String.valueOf(bid));

		// Level 0 produces the full tree: top group id, per-code scores and every second-level
		// group.
		String rows = createSubmitDataJson(0, data).toString();
		params.put("rows", rows);

		String all = createEachContentJson(data).toString();
		params.put("all", all);
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result_id = backJson.getInt("result_id");

						UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
								mContext);
						updateAndDownloadDaoImpl.jsonSubmitData(groupId, bid,
								backJson);

					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			result_id = -1;
			e.printStackTrace();
			DTLogger.NetProLog("submitLevel1Data E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result_id;
	}

	/**
	 * Converts the per-content score map into a flat JSON object keyed by the content id as a
	 * string. For example {3=10, 4=5} becomes {"3":10,"4":5}.
	 */
	private static JSONObject createEachContentJson(final Level1Item data) {
		JSONObject codeObject = new JSONObject();
		try {

			// A null map yields an empty object, which serializes as "{}".
			HashMap<Integer, Integer> eachContentValue = data.eachContentScore;// <contentId,score>
			int key;
			int score;
			if (eachContentValue != null) {
				for (final Iterator<Integer> codeIterator = eachContentValue
						.keySet().iterator(); codeIterator.hasNext();) {

					key = codeIterator.next();
					// Unboxing throws if a key maps to null. The catch then returns the object
					// filled so far, and key order follows the HashMap iteration.
					score = eachContentValue.get(key);

					codeObject.put(String.valueOf(key), score);

				}
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return codeObject;
	}

	// level =0 表示level1 = 1 的时候表示level2
	public static JSONObject createSubmitDataJson(final int level,
			final Level1Item data) {
		// For level 0 the result is {"group_id":g, "code":{...}, "second":[...]}. Each second
		// entry is {"group_id":id, "sum":total, "children":[{"group_id":id, "sum":score}]}. For
		// level 1 it is just one second-level entry. Any exception, for example a null level2Item,
		// or a null codeScore when level is 0, makes it return null.
		final int group1Id = data.group_id;
		final HashMap<String, Integer> codeScore = data.codeScore;
		final HashMap<Integer, HashMap<Integer, Integer>> level2 = data.level2Item;

		try {
			JSONObject allObject = new JSONObject();
			// "group_id" and "code" exist only in the level-0 form. Level 1 never reads codeScore,
			// so a null codeScore is accepted there.
			if (level == 0) {
				allObject.put("group_id", group1Id);
				final JSONObject codeObject = new JSONObject();
				String key = null;
				int score;
				for (final Iterator<String> codeIterator = codeScore.keySet()
						.iterator(); codeIterator.hasNext();) {
					key = codeIterator.next();
					score = codeScore.get(key);
					codeObject.put(key, score);
				}
				allObject.put("code", codeObject);
			}

			JSONObject secondObject;
			JSONArray secondJson = new JSONArray();
			// Example: level2Item {5={7=3, 8=4}} gives {"group_id":5, "sum":7,
			// "children":[{"group_id":7,"sum":3},{"group_id":8,"sum":4}]}. Here sum is 3 + 4 = 7.
			for (final Iterator<Integer> level2Iterator = level2.keySet()
					.iterator(); level2Iterator.hasNext();) {
				final Integer group2Id = level2Iterator.next();
				final HashMap<Integer, Integer> level3 = level2.get(group2Id);
				secondObject = new JSONObject();
				secondObject.put("group_id", group2Id);
				Integer group3Id;
				int score;
				int allScore = 0;

				final JSONArray thirdJson = new JSONArray();
				JSONObject thirdObject;
				for (final Iterator<Integer> scoreIterator = level3.keySet()
						.iterator(); scoreIterator.hasNext();) {
					group3Id = scoreIterator.next();
					score = level3.get(group3Id);
					// The second-level sum is the plain int total of its third-level scores, so
					// nothing is weighted or averaged.
					allScore += score;

					thirdObject = new JSONObject();
					thirdObject.put("group_id", group3Id);
					thirdObject.put("sum", score);
					thirdJson.put(thirdObject);
				}
				secondObject.put("sum", allScore);
				secondObject.put("children", thirdJson);
				secondJson.put(secondObject);
				// For level 1 the first second-level group the HashMap iterator yields becomes the
				// whole result, and the loop stops. When level2Item is empty, the empty object
				// from above is returned.
				if (level == 1) {
					allObject = secondObject;
					break;
				}
			}
			// "second" is attached after the loop, so it holds every second-level group built.
			if (level == 0) {
				allObject.put("second", secondJson);
			}
			return allObject;
		} catch (final Exception ex) {

			// Both return paths after an exception give null. The nested try has no effect on that
			// outcome.
			ex.printStackTrace();
			try {
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Authenticated counterpart of tmpPostLevel2. It sends one level-2 group for a real baby and
	 * stores the reply through jsonSubmitLevel2Data.
	 */
	public int submitLevel2Data(Integer groupId, Long bid, final Level1Item data) {
		int result_id = -1;
		String path = "http://203.0.113.10/index.php/evaluation/post";

		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));

		params.put("group_id", String.valueOf(groupId));
		params.put("bid", String.valueOf(bid));

		// Level 1 sends only a single second-level group object rather than the whole tree.
		String rows = createSubmitDataJson(1, data).toString();
		params.put("rows", rows);

		String all = createEachContentJson(data).toString();
		params.put("all", all);
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result_id = backJson.getInt("result_id");

						UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
								mContext);
						updateAndDownloadDaoImpl.jsonSubmitLevel2Data(groupId,
								bid, backJson);
					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			result_id = -1;
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result_id;
	}

	/**
	 * Creates a baby on the server and, on success, mirrors it locally. It inserts the baby row,
	 * makes it the current baby and links the current user to it with a relation and permission.
	 */
	public boolean createBaby(String name, long birthday, int sex,
			File iconFile, String filename) {
		// n: 宝宝的昵称
		// bd：宝宝生日
		// g：宝宝的性别
		// r：创建宝宝的人和宝宝的关系
		// af：头像
		// an：头像文件名
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/create_bb";
		HashMap<String, String> params = new HashMap<>();
		params.put("n", name);
		params.put("bd", String.valueOf(birthday));
		params.put("n", name);
		params.put("g", String.valueOf(sex));
		params.put("r", mContext.getResources().getString(R.string.mum));
		params.put("an", filename);

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));

		try {
			JSONObject backJson;
			// With an icon the request is a multipart upload that carries the file in field "af"
			// as image/jpeg, and SocketHttpRequester.post returns the parsed reply itself. Without
			// one, a plain form POST is parsed here.
			if (iconFile != null) {
				FormFile ff = new FormFile(iconFile, "af", "image/jpeg",
						32, 1);
				backJson = SocketHttpRequester.post(path, params, ff);
			} else {
				backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			}
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					// The result is already true at this point, so failures in the local writes
					// below are only logged and the method still returns true.
					result = true;
					Baby b = new Baby();
					b.setIconName(filename);
					b.setBirthday(birthday);
					// Creation time and baby id come from the server's "ct" and "b". The other
					// fields echo what was sent.
					b.setCreateTime(backJson.getInt("ct"));
					b.setGender(sex);
					b.setName(name);
					b.setUid(UserState.getUserId(mContext));

					long bid = backJson.getInt("b");
					b.setId(bid);
					// 插入数据库
					BabyDao bdi = new BabyDaoImpl(mContext);
					bdi.addBaby(b);
					// The new baby becomes the current one, which later calls such as setTmpDevice
					// read back.
					UserState.setCurBabyId(bid, mContext);

					UserDao userDao = new UserDaoImpl(mContext);
					User user = new User();
					user.setId(UserState.getUserId(mContext));
					user.setRelate(mContext.getResources().getString(R.string.mum));
					user.setPermission(1);
					// The relation row ties the current user to the new baby id with permission 1
					// and the same relation string sent as "r".
					userDao.addUserRelation(user, bid);
					result = true;
				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;
	}

	/**
	 * Deletes the baby only on the server and returns whether it accepted. No local row is removed
	 * here. Failures are logged without a toast.
	 */
	public boolean deleteBaby(Long bid) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/del_bb";

		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("b", String.valueOf(bid));

		try {
			JSONObject backJson = parserJson(HttpReq.sendPOSTRequest(path,
					params));
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					result = true;
				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;
	}

	/**
	 * Fetches the signed-in user's babies. It never returns null: any failure or rejection leaves
	 * the list empty, or partly filled if an entry fails mid-way.
	 */
	public List<Baby> getBabies() {
		String path = "http://203.0.113.10/index.php/evaluation/get_bb";

		HashMap<String, String> params = new HashMap<>();
		params.put("uid", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		// Each reply entry is appended as soon as it parses, so an exception on a later entry
		// keeps the earlier ones.
		List<Baby> babys = new ArrayList<>();
		JSONObject backJson;
		try {
			backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					JSONObject rs = null;
					if (!backJson.isNull("rs")) {
						try {
							rs = backJson.getJSONObject("rs");

						} catch (final Exception e) {
							e.printStackTrace();
						}
					} else {
						DTLogger.d("back rs==null");
					}

					if (rs == null) {
						DTLogger.d("syn rs == null");
					}
					// A missing "rs" or "baby" array gives zero loop iterations instead of an
					// error.
					JSONArray baby = rs == null ? null : rs.optJSONArray("baby");
					for (int i = 0; baby != null && i < baby.length(); i++) {
						JSONObject b = baby.getJSONObject(i);
						// Only "bid" is required, since getLong throws when it is absent. The
						// other fields use opt getters, which return an empty string or zero when
						// the key is absent.
						babys.add(new Baby(b.getLong("bid"), b.optString("name"),
								b.optLong("birthday"), b.optString("avatar"),
								b.optLong("uid"), b.optInt("gender"),
								b.optLong("created"), 0));
					}

				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return babys;
	}

	/**
	 * update baby
	 * 
	 * @param bid
	 * @param name
	 * @param birthday
	 * @param sex
	 * @param iconFile
	 * @param filename
	 * @return whether the server accepted the change
	 */
	
	public boolean editBaby(long bid, String name, long birthday, int sex,
			File iconFile, String filename) {
		// Like createBaby, an icon switches the request to a multipart upload. On success the
		// local baby row and the user's relation to it are updated with the values that were sent.
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/edit_bb";
		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("b", "" + bid);
		params.put("n", name);
		params.put("bd", String.valueOf(birthday));
		params.put("g", String.valueOf(sex));
		params.put("r", "A_1");
		params.put("an", filename);
		try {
			JSONObject backJson;
			if (iconFile != null) {
				FormFile ff = new FormFile(iconFile, "af", "image/jpeg",
						32, 1);
				backJson = SocketHttpRequester.post(path, params, ff);
			} else {
				backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			}
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					// The result is set before the local updates, so exceptions in them are logged
					// but the method still returns true.
					result = true;
					BabyDao babyDao = new BabyDaoImpl(mContext);
					Baby baby = new Baby();
					baby.setId(bid);
					baby.setName(name);
					baby.setBirthday(birthday);
					baby.setGender(sex);
					baby.setIconName(filename);
					babyDao.updateBaby(baby);

					UserDao udi = new UserDaoImpl(mContext);
					// The existing relation is looked up by user and baby id so that only its
					// relation text changes before it is written back.
					User puser = udi.findUserById(
							UserState.getUserId(mContext), Long.valueOf(bid));
					puser.setRelate(mContext.getResources().getString(R.string.mum));
					udi.editUserRelation(puser, bid);
				} else {
					result = false;
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;
	}

	
	/**
	 * Links reports to a baby for the signed-in session. rids is passed through unchanged as
	 * "rid", together with the temporary ids.
	 */
	public boolean setReport(String rids, Long bid,Long tmp_uid,Long tmp_bid) {
		String path = "http://203.0.113.10/index.php/evaluation/set_report";

		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("rid", rids);
		params.put("b", String.valueOf(bid));
		params.put("tmp_uid", String.valueOf(tmp_uid));
		params.put("tmp_bid", String.valueOf(tmp_bid));
		boolean result = false;
		JSONObject backJson;
		try {
			backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					result = true;
				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;
	}

	/**
	 * Deletes one report. A temporary user is identified only by "tmp_u", while a registered user
	 * sends the session triple instead.
	 */
	public boolean delReport(Integer rid, Long uid,Long tmp_uid,boolean isTmpUser) {
		String path = "http://203.0.113.10/index.php/evaluation/del_report";

		HashMap<String, String> params = new HashMap<>();
		
		
		params.put("rid", String.valueOf(rid));

		// uid is not used. The registered branch reads the user id from UserState.
		if(isTmpUser){
			
			params.put("tmp_u", String.valueOf(tmp_uid));
			
		}
		else{
			
			
			params.put("u", "" + UserState.getUserId(mContext));
			params.put("sk", UserState.getsKey(mContext));
			params.put("st", String.valueOf(UserState.getsToken(mContext)));
		}

		boolean result = false;
		JSONObject backJson;
		try {
			backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					result = true;
				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;
	}

	
	/**
	 * Sends a setting value with the device id. The session triple is added only when UserState
	 * has a user id, so the call also works before login.
	 */
	public boolean setting(Integer setting) {
		String path = "http://203.0.113.10/index.php/evaluation/setting";
		HashMap<String, String> params = new HashMap<>();
		Long uid = UserState.getUserId(mContext);
		if (uid != null) {
			params.put("u", "" + uid);
			params.put("sk", UserState.getsKey(mContext));
			params.put("st", String.valueOf(UserState.getsToken(mContext)));
		}

		params.put("setting", String.valueOf(setting));
		params.put("from_id", "2");
		params.put("d", UserState.getEquipmentId(mContext));
		boolean result = false;
		JSONObject backJson;
		try {
			backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					result = true;
				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;
	}

	/**
	 * Sends feedback text. The session fields are added only when a user id exists, and here the
	 * id key is "uid" rather than "u".
	 */
	public boolean feedBack(String desc) {
		boolean flag = false;
		String path = "http://203.0.113.10/index.php/evaluation/suggestion";
		HashMap<String, String> params = new HashMap<>();

		Long uid = UserState.getUserId(mContext);
		if (uid != null) {
			params.put("uid", "" + uid);
			params.put("sk", UserState.getsKey(mContext));
			params.put("st", String.valueOf(UserState.getsToken(mContext)));
		}

		params.put("from_id", "2");
		params.put("content", desc);
		JSONObject backJson;
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					int f = backJson.getInt("f");
					if (f == 1) {
						flag = true;
					} else {
						String meString = backJson.getString("m");
						DTLogger.d("Logout falg != 1; message = " + meString);
						toast(mContext
								.getString(ErrorList.getErrorStringId(meString
										.trim())));
						flag = false;
					}
				}

			}

		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}

		return flag;
	}

	/**
	 * Asks the server for its current version. It returns the "version_id" string, or null on
	 * rejection or failure.
	 */
	public String checkVersion() {

		String path = "http://203.0.113.10/index.php/evaluation/check_version";
		HashMap<String, String> params = new HashMap<>();
		String version = null;
		JSONObject backJson;
		params.put("from_id", "2");
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					int f = backJson.getInt("f");
					if (f == 1) {
						version = backJson.getString("version_id");

					} else {
						String meString = backJson.getString("m");
						DTLogger.d("Logout falg != 1; message = " + meString);
						toast(mContext
								.getString(ErrorList.getErrorStringId(meString
										.trim())));
					}
				}

			}

		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}

		return version;

	}

	/**
	 * edit user data
	 * 
	 * @param username
	 * @param fullName
	 * @param iconFile
	 * @param filename
	 * @param email
	 * @param gender
	 * @return whether the server accepted the change
	 */
	public boolean editUser(String username, String fullName, File iconFile,
			String filename, String email, int gender) {
		// Updates the profile on the server. On success the local user row is overwritten with the
		// same values, so the local copy matches what was sent, not what the server returned.
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/edit_user";
		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("n", username);
		params.put("fn", fullName);
		params.put("an", filename);
		params.put("email", email);
		params.put("gender", "" + gender);
		try {
			JSONObject backJson;
			if (iconFile != null) {
				FormFile ff = new FormFile(iconFile, "af", "image/jpeg",
						32, 1);
				backJson = SocketHttpRequester.post(path, params, ff);
			} else {
				backJson = parserJson(HttpReq.sendPOSTRequest(path, params));
			}
			if (backJson != null) {
				if (backJson.getInt("f") == 1) {
					// A fresh User carries only the edited fields plus the current id into
					// updateUser.
					UserDao udi = new UserDaoImpl(mContext);
					User user = new User();
					user.setId(UserState.getUserId(mContext));
					user.setName(username);
					user.setRealName(fullName);
					user.setGender(gender);
					user.setEmail(email);
					user.setIconName(filename);
					udi.updateUser(user);
					result = true;
				} else {
					String message = backJson.getString("m");
					toast(mContext
							.getString(ErrorList.getErrorStringId(message.trim())));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	
	
	
	/**
	 * Changes the account phone number after checking the current password. Nothing is updated
	 * locally here.
	 */
	public boolean editMobile(String newMobile, String sourcePassword) {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/chg_mobile";
		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("nm", newMobile);
		params.put("p", sourcePassword);
		params.put("from_id", "2");
		JSONObject backJson;
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String meString = backJson.getString("m");
						DTLogger.d("Logout falg != 1; message = " + meString);
						toast(mContext
								.getString(ErrorList.getErrorStringId(meString
										.trim())));
						result = false;
					}
				}

			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}

		return result;

	}

	/**
	 * change password
	 * 
	 * @param sourcePassword
	 * @param newPassword
	 * @return whether the server accepted the change
	 */
	public boolean editPassword(String sourcePassword, String newPassword) {
		// Changes the password, with the old one sent as "cp" and the new one as "np". It returns
		// the server verdict only.
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/chg_pin";
		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("cp", sourcePassword);
		params.put("np", newPassword);
		JSONObject backJson;
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String meString = backJson.getString("m");
						DTLogger.d("Logout falg != 1; message = " + meString);
						toast(mContext
								.getString(ErrorList.getErrorStringId(meString
										.trim())));
						result = false;
					}
				}

			}

		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}

		return result;

	}

	/**
	 * Fetches another user's profile by sourceUid using the caller's session. It returns null when
	 * the request fails, is rejected or lacks any expected field.
	 */
	public User getUserInfo(Long sourceUid) {
		User user = null;
		String path = "http://203.0.113.10/index.php/evaluation/get_user_info";
		HashMap<String, String> params = new HashMap<>();

		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("uid", String.valueOf(sourceUid));

		JSONObject backJson;
		String name;
		String fullname;
		Integer gender;
		String email;
		Integer activited;// 是否激活账号
		Long mobile;
		String avatar;
		Long created; // 创建时间，时间戳
		Long updated; // 最后一次编辑时间，时间戳
		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					int flag = backJson.getInt("f");
					if (flag == 1) {
						// Every field is read with a throwing getter, so a reply missing any of
						// these keys yields null instead of a partly filled User.
						name = backJson.getString("name");
						fullname = backJson.getString("fullname");
						gender = backJson.getInt("gender");
						email = backJson.getString("email");
						activited = backJson.getInt("activited");
						mobile = backJson.getLong("mobile");
						avatar = backJson.getString("avatar");
						created = backJson.getLong("created");
						// The last-edit time arrives under the key "update".
						updated = backJson.getLong("update");
						user = new User();
						user.setName(name);
						user.setRealName(fullname);
						user.setGender(gender);
						user.setEmail(email);
						user.setActivited(activited);
						user.setTelNumber(mobile);
						user.setIconName(avatar);
						user.setCreateTime(created);
						user.setUpdated(updated);

					} else {

						String message = backJson.getString("m");
						DTLogger.d("Logout falg != 1; message = " + message);
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return user;
	}

	/**
	 * Same breakpoint scheme as sync, using its own stored breakpoint, but it requires the session
	 * and applies "rs" through syncUserInfo.
	 */
	public boolean syncUserInfo() {

		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/sync_user_info";

		HashMap<String, String> params = new HashMap<>();
		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("time", "" + UserState.getBtSyncUser(mContext));// 断点

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						JSONObject rs = null;
						if (!backJson.isNull("rs")) {
							try {
								rs = backJson.getJSONObject("rs");

							} catch (final Exception e) {
								e.printStackTrace();
							}
						} else {
							DTLogger.d("back rs==null");
						}

						if (rs != null) {
							UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = null;
							if (updateAndDownloadDaoImpl == null) {
								updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
										mContext);
							}
							// The local update runs before the breakpoint moves, so a failure here
							// keeps the old breakpoint for the next attempt.
							updateAndDownloadDaoImpl.syncUserInfo(rs);
						} else {
							DTLogger.d("sync rs == null");
						}

						// "time" is required. If it is absent after rs was applied, the method
						// returns false and the breakpoint stays where it was.
						UserState.setBtSyncUser(backJson.getLong("time"),
								mContext);// 断点
						result = true;
					} else {

						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	/**
	 * Unauthenticated incremental sync with its own breakpoint. The whole reply, not a nested
	 * "rs", is handed to the DAO.
	 */
	public boolean syncStory() {

		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/sync_story";

		JSONObject backJson;

		HashMap<String, String> params = new HashMap<>();
		params.put("time", "" + UserState.getBtSyncStory(mContext));

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {

						UpdateAndDownloadDaoImpl updateAndDownloadDaoImpl = null;
						if (updateAndDownloadDaoImpl == null) {
							updateAndDownloadDaoImpl = new UpdateAndDownloadDaoImpl(
									mContext);
						}
						// The DAO receives the entire reply object and picks out the data itself
						// before the breakpoint is advanced.
						updateAndDownloadDaoImpl.syncStory(backJson);

						UserState.setBtSyncStory(backJson.getLong("time"),
								mContext);// 断点
						result = true;

					} else {
						String meString = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(meString
										.trim())));
					}
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	/**
	 * find password
	 * 
	 * @param mobile
	 * @return whether the server accepted the request
	 */
	public boolean forgetPassword(String mobile) {
		// Asks the server to start password recovery for the phone number. Nothing is stored
		// locally.
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/f_pin";

		HashMap<String, String> params = new HashMap<>();
		params.put("m", mobile);
		JSONObject backJson;

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String message = backJson.getString("m");
						DTLogger.d("Logout falg != 1; message = " + message);
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
						result = false;
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.d("Logout E " + e.toString());
		}
		return result;

	}

	/**
	 * Associates the signed-in session with the current baby from UserState, which tmpRegister or
	 * createBaby may have set.
	 */
	public boolean setTmpDevice() {
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/set_tmp_device";
		HashMap<String, String> params = new HashMap<>();
		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));
		params.put("b", String.valueOf(UserState.getCurBabyId(mContext)));

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;

	}

	// ===========父母输入=======

	// parents 字段数据格式 (JSON 数组):
	// «uid» – 用户ID
	// «function_id» – 家长录入功能分组ID
	// «cnt» – 记录值
	// «date» – 记录日期
	// «bid» – 孩子ID

	public boolean parentInput(List<ParentRecord> parentRecords) {
		// Uploads parent-entered records in one request. The JSON array text is built by
		// createRecordParentJson.
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/parent_input";
		HashMap<String, String> params = new HashMap<>();
		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));

		params.put("parents", createRecordParentJson(parentRecords));

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);

			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));

					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	/**
	 * Returns the records as a JSON array string. A null or empty list gives an empty array, never
	 * null.
	 */
	private String createRecordParentJson(List<ParentRecord> actionRecords) {
		JSONArray recordArray = new JSONArray();
		String s;
		if (actionRecords != null && actionRecords.size() > 0) {
			try {
				for (int i = 0; i < actionRecords.size(); i++) {
					ParentRecord actionRecord = actionRecords.get(i);
					JSONObject recordObject = new JSONObject();
					// The user id always comes from UserState, not from the record, so every entry
					// carries the current user.
					recordObject.put("uid", UserState.getUserId(mContext));
					recordObject.put("bid", actionRecord.bid);
					recordObject.put("function_id", actionRecord.function_id);
					recordObject.put("cnt", actionRecord.counts);
					recordObject.put("date", actionRecord.date);
					recordArray.put(recordObject);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Both branches serialize the same array, which is simply empty in the else case.
			s = recordArray.toString();
		} else {
			s = recordArray.toString();
		}
		return s;

	}

	// ---------孩子输入---------------------=

	// child 字段数据格式 (JSON 数组):
	// «uid» – 用户ID
	// «action_id» – 孩子行为图标ID
	// «cnt» – 记录值
	// «date» – 记录时间
	// «bid» – 孩子ID
	public boolean childInput(List<ChildRecord> actionRecords) {
		// Same flow as parentInput but for child action records, sent under "child".
		boolean result = false;
		String path = "http://203.0.113.10/index.php/evaluation/child_input";
		HashMap<String, String> params = new HashMap<>();
		params.put("u", "" + UserState.getUserId(mContext));
		params.put("sk", UserState.getsKey(mContext));
		params.put("st", String.valueOf(UserState.getsToken(mContext)));

		params.put("child", createRecordChildJson(actionRecords));

		try {
			InputStream in = HttpReq.sendPOSTRequest(path, params);
			if (in != null) {
				JSONObject backJson = parserJson(in);
				if (backJson != null) {
					if (backJson.getInt("f") == 1) {
						result = true;
					} else {
						String message = backJson.getString("m");
						toast(mContext
								.getString(ErrorList.getErrorStringId(message.trim())));
					}

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DTLogger.NetProLog("register E " + e.toString());
			toast(mContext.getResources().getString(R.string.toast_failed));
		}
		return result;
	}

	/**
	 * Mirrors createRecordParentJson, but each entry carries "action_id" instead of "function_id".
	 */
	private String createRecordChildJson(List<ChildRecord> actionRecords) {
		JSONArray recordArray = new JSONArray();
		String s;
		if (actionRecords != null && actionRecords.size() > 0) {
			try {
				for (int i = 0; i < actionRecords.size(); i++) {
					ChildRecord actionRecord = actionRecords.get(i);
					JSONObject recordObject = new JSONObject();
					// As with parent records, uid is taken from the current session for every
					// entry.
					recordObject.put("uid", UserState.getUserId(mContext));
					recordObject.put("bid", actionRecord.bid);
					recordObject.put("action_id", actionRecord.action_id);
					recordObject.put("cnt", actionRecord.counts);
					recordObject.put("date", actionRecord.date);
					recordArray.put(recordObject);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			s = recordArray.toString();
		} else {
			s = recordArray.toString();
		}
		return s;

	}

}
