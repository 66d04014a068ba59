select j.CONTEXT_ID as device, j.rttMonLatestJitterOperTable$entryIndex as testIndex,
j.rttMonLatestJitterOperTable$rttMonLatestJitterOperRTTMin as rttMin, j.rttMonLatestJitterOperTable$rttMonLatestJitterOperRTTMax as rttMax,
j.rttMonLatestJitterOperTable$rttMonLatestJitterOperAvgJitter as avgJitter, j.rttMonLatestJitterOperTable$rttMonLatestJitterOperMOS as mos,
j.rttMonLatestJitterOperTable$rttMonLatestJitterOperPacketLossSD as lossSd, j.rttMonLatestJitterOperTable$rttMonLatestJitterOperPacketLossDS as lossDs,
j.rttMonLatestJitterOperTable$rttMonLatestJitterOperOWAvgSD as latencySd, j.rttMonLatestJitterOperTable$rttMonLatestJitterOperOWAvgDS as latencyDs
from users.*.devices.*:rttMonLatestJitterOperTable as j
where j.CONTEXT_ID = ?
order by testIndex
