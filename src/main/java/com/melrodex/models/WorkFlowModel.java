/*
 * Groups the report, money request and TRF models for one workflow and creates each one the first
 * time it is asked for.
 */
package com.melrodex.models;

public class WorkFlowModel {

	ReportDetailModel reportModel;
	RequestMoney requestMoneyModel;
	TRFModel trfModel;

	/**
	 * Each getter creates an empty model whenever its field is null, even after a setter stored
	 * null, so the getters never return null.
	 */
	public ReportDetailModel getReportModel() {
		if(reportModel==null) {
			reportModel = new ReportDetailModel();
		}
		return reportModel;
	}

	public RequestMoney getRequestMoneyModel() {
		if(requestMoneyModel == null) {
			requestMoneyModel = new RequestMoney();
		}
		return requestMoneyModel;
	}

	public TRFModel getTrfModel() {
		if(trfModel == null) {
			trfModel = new TRFModel();
		}
		return trfModel;
	}

	public void setReportModel(ReportDetailModel reportModel) {
		this.reportModel = reportModel;
	}

	public void setRequestMoneyModel(RequestMoney requestMoneyModel) {
		this.requestMoneyModel = requestMoneyModel;
	}

	public void setTrfModel(TRFModel trfModel) {
		this.trfModel = trfModel;
	}
}
