select j.CONTEXT_ID as device, j.rttMonLatestIcmpJitterOperTable$entryIndex as testIndex,
j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterRTTMin as rttMin, j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterRTTMax as rttMax,
j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterAvgJitter as avgJitter, j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterMOS as mos,
j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterPktLoss as loss,
j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterAvgSDJ as jitterSd, j.rttMonLatestIcmpJitterOperTable$rttMonLatestIcmpJitterAvgDSJ as jitterDs
from users.*.devices.*:rttMonLatestIcmpJitterOperTable as j
where j.CONTEXT_ID = ?
order by testIndex
