/*
 * Carries a report summary between Android components as a Parcel. It holds three amounts kept as
 * strings, a completion flag, and a list of Cycle entries, each with a date and a list of
 * StateModel entries giving user, state and approved amount. Each of the three classes writes its
 * fields in a fixed order in writeToParcel and reads them back in the same order in its Parcel
 * constructor. The nested lists go through writeTypedList and createTypedArrayList with the nested
 * type's CREATOR. getCycles creates its list on first use; the other getters return fields as
 * stored.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ReportSummaryWorkFlowModel implements Parcelable {

    /**
     * Android rebuilds instances through this public static CREATOR field; createFromParcel hands
     * the Parcel to the protected constructor, which must read back exactly what writeToParcel
     * wrote.
     */
    public static final Creator<ReportSummaryWorkFlowModel> CREATOR = new Creator<ReportSummaryWorkFlowModel>() {
        @Override
        public ReportSummaryWorkFlowModel createFromParcel(Parcel in) {
            return new ReportSummaryWorkFlowModel(in);
        }

        @Override
        public ReportSummaryWorkFlowModel[] newArray(int size) {
            return new ReportSummaryWorkFlowModel[size];
        }
    };
    String expenseAmount;
    String  cardAmount;
    String cashAmount;
    /**
     * Stays null until set or until getCycles is called. writeTypedList writes a null list as a -1
     * length, which createTypedArrayList turns back into null, so a null list survives a round
     * trip as null.
     */
    ArrayList<Cycle> cycles;
    boolean isCompleted;

    public ReportSummaryWorkFlowModel() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, the cycle list, then the
     * flag byte. Moving one read shifts every value after it.
     */
    protected ReportSummaryWorkFlowModel(Parcel in) {
        expenseAmount = in.readString();
        cardAmount = in.readString();
        cashAmount = in.readString();
        cycles = in.createTypedArrayList(Cycle.CREATOR);
        // Any nonzero byte reads as true; the write side produces only 0 or 1.
        isCompleted = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCardAmount() {
        return cardAmount;
    }

    public String getCashAmount() {
        return cashAmount;
    }

    public ArrayList<Cycle> getCycles() {
        // The list is created lazily and stored, so later calls return the same list, and items a
        // caller adds to it are the ones writeToParcel writes.
        if (cycles==null)cycles = new ArrayList<>();
        return cycles;
    }

    public String getExpenseAmount() {
        return expenseAmount;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCardAmount(String cardAmount) {
        this.cardAmount = cardAmount;
    }

    public void setCashAmount(String cashAmount) {
        this.cashAmount = cashAmount;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setCycles(ArrayList<Cycle> cycles) {
        this.cycles = cycles;
    }

    public void setExpenseAmount(String expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(expenseAmount);
        dest.writeString(cardAmount);
        dest.writeString(cashAmount);
        dest.writeTypedList(cycles);
        dest.writeByte((byte) (isCompleted() ? 1 : 0));
    }

    /**
     * One entry of cycles, holding a date string and its list of states, parceled in that order.
     */
    public static class Cycle implements Parcelable {
        public static final Creator<Cycle> CREATOR = new Creator<Cycle>() {
            @Override
            public Cycle createFromParcel(Parcel in) {
                return new Cycle(in);
            }

            @Override
            public Cycle[] newArray(int size) {
                return new Cycle[size];
            }
        };

        String date;
        ArrayList<StateModel> states;

        public Cycle() {
        }

        protected Cycle(Parcel in) {
            date = in.readString();
            states = in.createTypedArrayList(StateModel.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getDate() {
            return date;
        }

        /**
         * Unlike getCycles, returns null when no list has been set or read.
         */
        public ArrayList<StateModel> getStates() {
            return states;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setStates(ArrayList<StateModel> states) {
            this.states = states;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(date);
            dest.writeTypedList(states);
        }
        /**
         * Innermost entry, made of three strings parceled as user, state, totalApprovedAmount. Its
         * Parcel constructor is package-private and is reached through CREATOR.
         */
        public static class StateModel implements Parcelable{
            String user,state,totalApprovedAmount;

            public StateModel() {
            }
            StateModel(Parcel in) {
                user = in.readString();
                state = in.readString();
                totalApprovedAmount = in.readString();
            }
            public static final Creator<StateModel> CREATOR = new Creator<StateModel>() {
                @Override
                public StateModel createFromParcel(Parcel in) {
                    return new StateModel(in);
                }

                @Override
                public StateModel[] newArray(int size) {
                    return new StateModel[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            public String getState() {
                return state;
            }

            public String getTotalApprovedAmount() {
                return totalApprovedAmount;
            }

            public String getUser() {
                return user;
            }

            public void setState(String state) {
                this.state = state;
            }

            public void setTotalApprovedAmount(String totalApprovedAmount) {
                this.totalApprovedAmount = totalApprovedAmount;
            }

            public void setUser(String user) {
                this.user = user;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(user);
                dest.writeString(state);
                dest.writeString(totalApprovedAmount);
            }
        }
    }
}
